/*
 * Runs the automatic online check step of the update wizard. The constructor builds one check item
 * on the given update manager and registers the page as its message listener, create_component
 * puts that item into a task sequence panel, and onShowPage starts the sequence. Results come back
 * only through on_message, which moves the wizard on: a Throwable leads to the error page, and a
 * level-OFF message leads to the download, confirmation or no-updates page. The item joins the
 * sequence only in create_component, so execute in onShowPage runs it only if the component was
 * built first.
 */
package net.evvemex.update.wizard;

import fad.swingXt.Swing;
import fad.swingXt.Swing_panel;
import fad.swingXt.action.ActionFace;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.task.TaskPanel;
import fad.swingXt.wizard.AbstractWizardPage;
import fad.swingXt.wizard.Wizard;
import fad.swingXt.wizard.WizardPage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.evvemex.update.CheckForUpdatesItem;
import net.evvemex.update.Update_manager;

/**
 * Seite des Aktualisierungsassistenten, die auf neue Versionen prüft.
 */
class CheckUpdatesPage extends AbstractWizardPage implements Message_event_listener {
  /**
   * Task sequence shown on the page. It holds the single check item added in create_component and
   * is started from onShowPage.
   */
  private TaskPanel sequence = new TaskPanel();

  private CheckForUpdatesItem checkItem;
  
  /**
   * CheckUpdatesPage.
   *
   * @param update_manager Update-Manager.
   */
  public CheckUpdatesPage(Update_manager update_manager) {
    super("CHECK_UPDATE_PAGE");
    
    checkItem = new CheckForUpdatesItem(update_manager);
    // Registering in the constructor, before any run, means every message from the check reaches
    // on_message, and on_message performs all navigation away from this page.
    checkItem.addMessageListener(this);
    
    this.setTitle("Es wird nach neuen Programmversionen gesucht.");
    this.setDescription("<html><br></html>");
  }
  
  @Override
  public void onShowPage() {
    // Starts the check and returns without waiting. The outcome arrives later through on_message.
    sequence.execute();
  }
    
  @Override
  protected JComponent create_component() {
    JPanel panel = new Swing_panel(new GridBagLayout());
     
    // Sequenz fuer die einzelnen Aktualisierungsschritte:
    sequence.setHistoryPaneEnabled(false);
    sequence.addSequenceItem(checkItem);
        
    // Layout:
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    // Aktualisierungssequenz:
    GridBagConstraints gbc = Swing.makeGBC(0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);
    // weighty 1.0 gives the row the spare height, so with NORTHWEST anchoring the sequence stays
    // at the top.
    gbc.weighty = 1.0;
    panel.add(sequence, gbc);
    
    return panel;
  }
  
  public void on_message(Message_event_object event) {
    Level level = event.getLevel();
    Object event_object = event.getMessageObject();
    Wizard wizard = getWizard();
    
    // An exception from the check is handled before any level test. It is handed to the error page
    // before that page is shown.
    if (event_object instanceof Throwable) {
      ErrorPage page = (ErrorPage) wizard.getPage("ERROR_PAGE");
      page.setThrowable((Throwable) event_object);
      getWizardContainer().showView(page);
    }
    else if (level == Level.OFF) {
      if (event_object == "UPDATES_AVAILABLE_MESSAGE") {
        // Hat es keinen Fehler gegeben, kann es weitergehen:
        WizardPage page;
        // If the manager is in REDOWNLOAD_STATUS, the confirmation page is skipped and the wizard
        // goes straight to the download page. Any other status leads to the confirmation page.
        if (checkItem.getUpdateManager().getStatus() == Update_manager.REDOWNLOAD_STATUS) {
          // Updates wurden schon geladen:
          page = wizard.getPage("DOWNLOAD_UPDATES_PAGE");
          getWizardContainer().showView(page);
        }
        else {
          // Nutzer erlauben, Updates freizugeben:
          page = wizard.getPage("UPDATE_CONFIRMATION_PAGE");
          getWizardContainer().showView(page);
        }
      }
      
      // A no-updates result ends at the no-updates page.
      if (event_object == "NO_UPDATES_AVAILABLE") {
        WizardPage page = wizard.getPage("NO_UPDATES_FOUND_PAGE");
        getWizardContainer().showView(page);
      }
    }
  }
  
  /**
   * This page offers no actions, so every id yields null.
   */
  public ActionFace getFace(String id) { return null; }
}
