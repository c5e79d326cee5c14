/*
 * Synchronous task that opens UpdateDialog in NEW_UPDATES_STATUS when the manager reports
 * already-downloaded updates, and otherwise does nothing.
 */
package net.evvemex.update;

import fad.app.impl.Application;
import fad.swingXt.task.Task_base;

/**
 * Task, der nach neuen, gespeicherten
 * Aktualisierungen sucht
 */
public class CheckNewLocalUpdates extends Task_base {

  // Konstruktor
  public CheckNewLocalUpdates() {
    setAsynchronousEnabled(false);
  }

  protected void asyncExecution() {
    Update_manager manager = new Update_manager("ima", 
        Application.app_advisor().application_title(), 
        Application.app_advisor().getVersion().version_string(),
        Update_manager.NEW_UPDATES_STATUS);

    if (manager.new_updates_downloaded()) {
      UpdateDialog dialog = new UpdateDialog(manager);
      dialog.show();
    }

  } // asyncExecution()

  /**
   * Empty because this task registers no listener that would need removing.
   */
  protected void executionStopped(boolean erroneous) {}

}
