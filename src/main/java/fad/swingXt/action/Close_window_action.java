/*
 * Closes the application window that holds the action source; when that window's getNumber() then
 * answers 0, the whole application instance is closed as well.
 */
package fad.swingXt.action;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;

import java.awt.Container;
import java.util.Optional;

public class Close_window_action extends Swing_action_base {
	public Close_window_action () {
		super();
		setActionCommand("cmd_close_window");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean doExecute () throws Throwable {
		// Without a window ancestor of the source nothing is closed and the action answers false.
		final Optional optCont = source_window_ancestor();
		if (!optCont.isPresent()) {
			return false;
		}
		final Container cont = (Container) optCont.get();
		final IApplicationWindow awin = Application.getWindowManager().getAppWindow(cont);
		awin.close();
		if (awin.getNumber() == 0) {
			Application.getInstance().close();
		}
		return true;
	}
}
