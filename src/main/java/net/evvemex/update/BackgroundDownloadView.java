/*
 * Swing component that shows the state of background updates. While the item runs it shows a
 * SimpleTaskView; when updates are found or downloaded it swaps in a hyperlink. The inner Handler
 * receives the item's progress and message events. A progress start shows the task view, while the
 * two update messages show the link and set newUpdatesDownloaded, which chooses the dialog status
 * on click. Listeners are attached only in setDownloadSequenceItem, so an item created lazily by
 * getDownloadSequenceItem sends no events here.
 */
package net.evvemex.update;

import fad.app.impl.Application;
import fad.swingXt.Swing_hyperlink;
import fad.swingXt.event.Message_event_object;
import fad.swingXt.event.Progress_event_object;
import fad.swingXt.event.Swing_message_listener;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.task.SimpleTaskView;
import fad.util.InitializingBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * View, welche die Hintergrunddownloads
 * anzeigt
 */
public class BackgroundDownloadView extends JComponent implements InitializingBean {

  private BackgroundDownloadUpdateItem item;

  private Swing_hyperlink newUpdateLink;

  // View, das in der Warteschlange stehende Tasks anzeigt
  private SimpleTaskView sequenceView;

  private Handler eventHandler;

  /**
   * True after MSG_NEW_UPDATES_DOWNLOADED was handled; false after MSG_NEW_UPDATES_FOUND or
   * resetView.
   */
  private boolean newUpdatesDownloaded = false;

  // Konstruktor
  public BackgroundDownloadView() {
    super();
    setLayout(new BorderLayout());
  }

  /**
   * Aktualisierungsitem, das die Hintergrunddownloads durchführt
   *
   * @param item BackgroundDownloadUpdateItem
   */
  public void setDownloadSequenceItem(BackgroundDownloadUpdateItem item) {
    // Detaching from the old item stops a replaced item from still driving this view; the new item
    // must be non-null, since listeners are added to it unconditionally.
    if (this.item != null) {
      this.item.removeProgressListener(getEventHandler());
      this.item.removeMessageListener(getEventHandler());
    }
    this.item = item;
    item.addProgressListener(getEventHandler());
    item.addMessageListener(getEventHandler());
  }


  /**
   * Liefert das AbstractUpdateItem, das die Downloads durchführt
   *
   * @return AbstractUpdateItem
   */
  public BackgroundDownloadUpdateItem getDownloadSequenceItem() {
    if (item == null)
      item = new BackgroundDownloadUpdateItem();
    return item;
  }


  // Liefert den Event_handler zum View
  private Handler getEventHandler() {
    if (eventHandler == null)
      eventHandler = new Handler();
    return eventHandler;
  }


  // view, das die Hintergrunddownloads anzeigt
  private SimpleTaskView getSequenceView() {
    // Created once around whatever item exists at that moment; a later setDownloadSequenceItem
    // does not rebind the task view.
    if (sequenceView == null) {
      sequenceView = new SimpleTaskView(getDownloadSequenceItem());
      sequenceView.setBorder(null);
      sequenceView.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent event) {
          // A double-click cancels the item through its canceled flag and opens the dialog. It
          // uses REDOWNLOAD_STATUS when a download is in progress and DOWNLOAD_STATUS otherwise.
          if (event.getClickCount() == 2 && item != null) {
            Update_manager mgr = new Update_manager("ima", Application.app_advisor().application_title(), Application.app_advisor().getVersion().version_string(), Update_manager.DOWNLOAD_STATUS);
            if (item.isDownloading())
              mgr = new Update_manager("ima", Application.app_advisor().application_title(), Application.app_advisor().getVersion().version_string(), Update_manager.REDOWNLOAD_STATUS);

            item.canceled();
            new UpdateDialog(mgr).show();
          }

        }  // mouseClicked()
      });

    }

    return sequenceView;
  }

  // Liefert den Updatemanager
  public Update_manager getUpdateManager() {
    return getDownloadSequenceItem().getUpdateManager();
  }

  /**
   * Öffnet den Aktualisierungsdialog
   *
   * @param automatic boolean
   */
  private void showUpdateDialog(boolean automatic) {
    // automatic true opens the dialog in DOWNLOAD_STATUS, false in NEW_UPDATES_STATUS.
    Update_manager manager = new Update_manager("ima", Application.app_advisor().application_title(),
        Application.app_advisor().getVersion().version_string(),
        automatic ? Update_manager.DOWNLOAD_STATUS : Update_manager.NEW_UPDATES_STATUS);
    new UpdateDialog(manager).show();
  }

  private Swing_hyperlink getNewUpdateLink() {
    if (newUpdateLink == null) {
      newUpdateLink = new Swing_hyperlink("Aktualisierung verfügbar");
      newUpdateLink.setFocusable(false);
      newUpdateLink.setForeground(Color.BLUE);
      newUpdateLink.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          // Already-downloaded updates open the dialog via showUpdateDialog(false), meaning
          // NEW_UPDATES_STATUS; found-only updates open it in DOWNLOAD_STATUS.
          if (newUpdatesDownloaded)
            showUpdateDialog(false);
          else
            showUpdateDialog(true);
        }
      });

      newUpdateLink.setHorizontalAlignment(SwingConstants.CENTER);
    }

    return newUpdateLink;
  }


  /**
   * After a reset, a click on the link opens the dialog in DOWNLOAD_STATUS, since the flag is
   * cleared.
   */
  private void resetView() {
    newUpdatesDownloaded = false;
    removeAll();
    getNewUpdateLink().setText("Aktualisierung starten");
    add(getNewUpdateLink());
    validate();
    repaint();
  }

  private class Handler implements Swing_message_listener, Swing_progress_event_listener {

    public void on_message(Message_event_object event) {
      if (BackgroundDownloadUpdateItem.MSG_NEW_UPDATES_DOWNLOADED.equals(event.getMessage())) {
        // The link replaces the task view only if the manager confirms downloaded updates;
        // otherwise the message is ignored.
        if (getUpdateManager().new_updates_downloaded()) {
          removeAll();
          add(getNewUpdateLink());
          newUpdatesDownloaded = true;

          // änderungen umsetzen
          revalidate();
          repaint();
        }
      }

      // Updates were found but not downloaded, so clearing the flag makes a link click start a
      // download dialog.
      if (BackgroundDownloadUpdateItem.MSG_NEW_UPDATES_FOUND.equals(event.getMessage())) {
        removeAll();
        add(getNewUpdateLink());
        newUpdatesDownloaded = false;

        // änderungen umsetzen
        revalidate();
        repaint();
      }  // if


    } // on_message()

    public void on_progress_end(Progress_event_object event) {
    }

    public void on_progress_extent(Progress_event_object event) {
    }

    public void on_progress_increment(Progress_event_object event) {
    }

    /**
     * Each progress start replaces whatever is shown, including the link, with the task view;
     * removeAll keeps a single child in the BorderLayout.
     */
    public void on_start_progress(Progress_event_object event) {
      removeAll();
      add(getSequenceView());
      validate();
      repaint();
    } // on_start_progress()

    public void on_stop_progress(Progress_event_object event) {
    }

  }  // innere handler-klasse beenden

  /**
   * Shows the task view initially, before any event arrives.
   */
  public void afterPropertiesSet() {
    add(getSequenceView());
  }

}
