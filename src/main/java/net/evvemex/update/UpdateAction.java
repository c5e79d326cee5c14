/*
 * Action for command cmd_updater that opens UpdateDialog with a manager chosen by situation. A
 * running task found under "UDT" has its manager reused, switched to DOWNLOADING_STATUS and moved
 * out of the background. Otherwise the download_finished parameter selects DOWNLOADED_STATUS, and
 * by default DOWNLOAD_STATUS is used. It returns false when anything throws.
 */
package net.evvemex.update;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.swingXt.action.Swing_action;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.Assert;

import java.util.Collection;

/**
 * Action, um das Aktualisierungsprogramm zu starten.
 */
public class UpdateAction extends Swing_action {

  public UpdateAction() {
    setActionCommand("cmd_updater");
  }

  @Override
  protected boolean doExecute() {
    try {

      boolean download_completed = Boolean.parseBoolean(getParameter("download_finished", "false").toString());
      Update_manager manager = null;

      // laufende Downloads anzeigen
      Collection<Task> tasks = Task_base.running_tasks("UDT");
      // The first running task is cast to DownloadUpdateItem; a task of another type there throws,
      // and the catch turns that into a false result.
      if (!tasks.isEmpty() && tasks.iterator().hasNext()) {
        Task task = tasks.iterator().next();
        manager = ((DownloadUpdateItem) task).getUpdateManager();
        manager.setStatus(Update_manager.DOWNLOADING_STATUS);
        manager.set_background(false);
      }
      // Download abgeschlossen
      else if (download_completed) {
        manager = new Update_manager(Application.app_advisor().name(), Application.app_advisor().application_title(), Application.app_advisor().getVersion().version_string(), Update_manager.DOWNLOADED_STATUS);
      }
      // normale updates starten
      else{
        manager = new Update_manager(Application.app_advisor().name(), Application.app_advisor().application_title(), Application.app_advisor().getVersion().version_string(), Update_manager.DOWNLOAD_STATUS);        
      }

      IApplicationWindow parent = Application.getActiveWindow();

      // Falls kein aktives Fenster vorhanden ist, das erste Fenster verwenden
      if (parent == null) {
        IApplicationWindow[] windowarray = Application.getWindowManager().getWindows();

        if (windowarray.length > 0) {
          parent = windowarray[0];
        }
      }

      UpdateDialog dialog = new UpdateDialog(parent, manager);
      dialog.show();

      return true;
    }
    catch (Exception e) {
      Assert.debug(e);
      return false;
    }
  }

}
