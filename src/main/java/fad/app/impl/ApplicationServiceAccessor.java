/*
 * Gives subclasses shortcut access to the Application singleton, its window manager and its action
 * manager; each call looks them up again through Application's static accessors.
 */
package fad.app.impl;

import fad.swingXt.action.Action_mgr;

public class ApplicationServiceAccessor {

	
	/**
	 * Returns the application singleton.
	 */
	protected Application getApplication() {
		return Application.getInstance();
	}
	
	protected WindowManager getWindowManager()
	{
		return Application.getWindowManager();
	}

	protected Action_mgr getActionManager() {
		return Application.getInstance().getActionManager();
	}
}
