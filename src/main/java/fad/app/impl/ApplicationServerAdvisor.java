/*
 * Advisor whose listed lifecycle hooks all have empty bodies, so none of the base class's startup
 * work or memento saving runs. Windows are always allowed to open and close, and no embedded web
 * engine is offered.
 */
package fad.app.impl;

import fad.app.IApplicationWindow;

import wt_kit.Web_engine;

public class ApplicationServerAdvisor extends Application_advisor {
	public static final String ID_ADVISOR = "appServerAdvisor";

	@Override
	public void close() {
		
	}
	
	@Override
	public void close(boolean save) {
		
	}
	
	@Override
	protected void on_application_closed() {
		
	}

	@Override
	protected void onPostStartup(Application_launcher application_launcher) {
		
	}

	@Override
	public void on_window_opened(IApplicationWindow window) {
		
	}
	
	@Override
	protected void on_application_should_close() {
		
	}

	@Override
	public Web_engine embedded_web_engine() {
		return null;
	}

	/**
	 * Without the base on_startup, the launcher, the caches and the user data are never set up for
	 * this advisor.
	 */
	@Override
	protected void on_startup(Application_launcher relaxation_launcher) {
		
	}

	@Override
	protected boolean on_window_should_close(IApplicationWindow Application_window) {
		return true;
	}

	@Override
	public boolean on_window_should_open(IApplicationWindow window) {
		return true;
	}
}
