/*
 * Swing action, run asynchronously under command cmd_jdbc_sync, that copies backend data by
 * calling syncAll on the advisor's sync context and then returns true.
 */
package ima.sync.adapter.app;

import fad.app.impl.Application;
import fad.swingXt.action.Swing_action;

/**
 * Initiates the synchronization with the backend database
 * 
 */
public class JdbcSyncAction extends Swing_action {
  private final IMA_sync_app_advisor appAdvisor = 
    (IMA_sync_app_advisor) Application.app_advisor();
  public JdbcSyncAction()
  {
    setActionCommand("cmd_jdbc_sync");
    setAsyncExecutionEnabled(true);
  }

  public boolean doExecute() throws Throwable {
    appAdvisor.imaSyncContext.syncAll();
    return true;
  }
}
