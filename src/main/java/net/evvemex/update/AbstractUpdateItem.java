/*
 * Base for update tasks that run on the Task_base machinery and listen to an Update_manager. A
 * task registers itself as a listener on its manager when started in the background, and
 * unregisters when execution stops. The manager's canceled() callback sets the canceled flag,
 * which subclasses poll to stop early. The no-arg constructor leaves the manager null, so such
 * tasks must override getUpdateManager before being started.
 */
package net.evvemex.update;

import fad.swingXt.task.Task_base;

public abstract class AbstractUpdateItem extends Task_base implements UpdateListener {

  /**
   * Set only by canceled(); subclasses read it during a run and may reset it at the start of one.
   */
  protected boolean canceled = false;
  private Update_manager updateMgr = null;

  public AbstractUpdateItem() {
  }

  /**
   * Konstruktor
   *
   * @param updateMgr Update_manager
   */
  public AbstractUpdateItem(Update_manager updateMgr) {
    this.updateMgr = updateMgr;
  }

  /**
   * Konstruktor
   *
   * @param updateMgr Update_manager
   */
  public AbstractUpdateItem(Update_manager updateMgr, String text) {
    super(text);
    this.updateMgr = updateMgr;
  }

  public Update_manager getUpdateManager() {
    return updateMgr;
  }


  public boolean isCanceled() {
    return canceled;
  }


  /**
   * Registering before the task is scheduled means cancel notifications sent during the run reach
   * this item; executionStopped removes the registration again.
   */
  public void execute_in_background(boolean async, int priority) {
    getUpdateManager().addUpdateListener(this);
    super.execute_in_background(async, priority);
  }

  @Override
  protected void executionStopped(boolean error) {
    getUpdateManager().removeUpdateListener(this);
  }

  @Override
  public void canceled() {
    canceled = true;
  }

  @Override
  public void finished() {}
}
