/*
 * Swing action for cmd_clear_all, with asynchronous execution enabled, that calls clearAll and
 * then clearImaSync on the shared sync context.
 */
package ima.sync.adapter.app;

import fad.app.impl.Application;
import fad.swingXt.action.Swing_action;

public class ClearAllAction extends Swing_action {
	
	private final IMA_sync_app_advisor appAdvisor;
	
	public ClearAllAction() {
		// The cast needs the installed advisor to be an IMA_sync_app_advisor when the action is
		// built.
		this.appAdvisor = (IMA_sync_app_advisor) Application.app_advisor();
		
		this.setActionCommand("cmd_clear_all");
		this.setAsyncExecutionEnabled(true);
	}
	
	/**
	 * @see fad.swingXt.action.Swing_action#doExecute()
	 */
	@Override
	public boolean doExecute() throws Throwable {
		appAdvisor.imaSyncContext.clearAll();
		appAdvisor.imaSyncContext.clearImaSync();
		
		return true;
	}

}
