/*
 * Downloads the updates and then moves the wizard on. If the manager reports DOWNLOADING_STATUS,
 * onShowPage attaches to the download task already running under the key UDT; otherwise it creates
 * a new download item under that key and starts the sequence. In both cases the inner handler
 * receives messages and progress. A Throwable sends the wizard to the error page and sets the
 * error flag. When progress ends or stops, the wizard goes to the downloaded page unless the flag
 * is set, and the flag is then cleared.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.task.Task;
import fad.swingXt.task.TaskPanel;
import fad.swingXt.task.Task_base;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.swingXt.wizard.WizardPage;
import fad.util.Assert;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.evvemex.update.DownloadUpdateItem;
import net.evvemex.update.Update_manager;

/**
 * Seite des Aktualisierungsassistenten, um neue Updates herunterzuladen.
 */
public class DownloadPage extends AbstractWizardPage {
  // Update-Manager:
  private Update_manager updateMgr;
  
  /**
   * Exposed through get_sequence. onShowPage adds the download task to it.
   */
  private TaskPanel sequence = new TaskPanel();
  
  /**
   * DownloadPage.
   */
  public DownloadPage(Update_manager update_manager) {
    super("DOWNLOAD_UPDATES_PAGE");
    
    // Fields:
    this.updateMgr = update_manager;    
        
    // Titel:
    this.setTitle("Neue Programmversionen werden heruntergeladen");
  }
  
  /**
   * create_component().
   */
  @Override
  protected JComponent create_component() {
    JPanel panel;
      
    panel = new Swing_panel(new GridBagLayout());

    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    // Aktualisierungssequenz:
    GridBagConstraints gridBagCons = Swing.makeGBC(0, 0, 
      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
    gridBagCons.weighty = 1.0;
    panel.add(sequence, gridBagCons);
    
    return panel;
  }
  
  public TaskPanel get_sequence() { return sequence; }
  
  /**
   * onShowPage().
   */
  @Override
  public void onShowPage()
  {
    super.onShowPage();
    
    // Komponenten: 
    sequence.setHistoryPaneEnabled(false);
    
    // No new item is created in this branch. The first task listed under UDT is taken, so at least
    // one must be running, and it is only added to the panel, not executed again.
    if (updateMgr.getStatus() == Update_manager.DOWNLOADING_STATUS) {
      // Laufenden Download weiterverfolgen:
      Task task = Task_base.running_tasks("UDT").iterator().next();

      task.addMessageListener(event_handler);
      task.addProgressListener(event_handler);
      sequence.addSequenceItem(task);
    }
    else {
      // Update vorbereiten:
      if(updateMgr.isManualUpdate()) {
        setTitle("Aktualisierung wird vorbereitet.");
      }

      // Aktualisierungssequenz:
      try {
        // The running-download branch looks up this same UDT key on a later visit.
        DownloadUpdateItem item = new DownloadUpdateItem(updateMgr, "UDT");
        item.addMessageListener(event_handler);
        item.addProgressListener(event_handler);
        sequence.addSequenceItem(item);
        sequence.execute();
      }
      catch (Exception ex) {
        // A failure here is passed to Assert.debug and shown on the error page.
        Assert.debug(ex);
        // Failures while creating or starting the item go straight to the error page without
        // setting the error flag.
        show_error(ex);
      }
    }
  }

  /** Shows the throwable on the wizard's error page. */
  private void show_error(Throwable throwable) {
    ErrorPage page = (ErrorPage) getWizard().getPage("ERROR_PAGE");
    page.setThrowable(throwable);
    getWizardContainer().showView(page);
  }
  
  /**
   * Set by an error message, so that the following progress end does not replace the error page
   * with the downloaded page.
   */
  private boolean error = false;
  
  private final Local_event_handler 
    event_handler = new Local_event_handler();
  
  private class Local_event_handler 
    implements Message_event_listener, Progress_event_listener {
    
    public void on_message(Message_event_object event) {
      Object event_object = event.getMessageObject();
      
      if (event_object instanceof Throwable) {
        show_error((Throwable) event_object);
        error = true;
      }
    }
    
    public void on_progress_end(Progress_event_object event) {
     if (!error) {
      WizardPage page = DownloadPage.this.getWizard().getPage("UPDATE_DOWNLOADED_PAGE");
        DownloadPage.this.getWizardContainer().showView(page);
      }
      // Reset after every end or stop, so the next run starts without an error.
      error = false;
    }
    
    public void on_stop_progress(Progress_event_object event) {
      // A stopped download is treated like a finished one.
      on_progress_end(event);
    }
  }
}
