/*
 * Task that asks its manager for updates, ends progress, then fires UPDATES_AVAILABLE_MESSAGE or
 * NO_UPDATES_AVAILABLE_MESSAGE at Level.OFF.
 */
package net.evvemex.update;

import java.util.logging.Level;

/**
 * Task, der nach neuen Programmaktualisierungen sucht
 */
public class CheckForUpdatesItem extends AbstractUpdateItem {

  // Konstruktor
  public CheckForUpdatesItem(Update_manager updateMgr) {
    super(updateMgr);
    setText("Es wird nach neuen Programmversionen gesucht.");
  }


  protected void asyncExecution() throws Exception {
    boolean hasUpdates = getUpdateManager().checkForUpdates();

    fireProgressEnded();

    if (!hasUpdates)
      fireMessage(UpdateConstants.NO_UPDATES_AVAILABLE_MESSAGE, Level.OFF);
    else
      fireMessage(UpdateConstants.UPDATES_AVAILABLE_MESSAGE, Level.OFF);
  }


  /**
   * Progress is started with an empty range before scheduling, so listeners see the task as
   * running immediately; the base class then registers it with the manager.
   */
  public void execute_in_background(boolean asynchronous, int priority) {
    fireProgressStarted(0, 0);
    super.execute_in_background(asynchronous, priority);
  }
}
