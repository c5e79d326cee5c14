/*
 * Keeps this menu action tied to the "cmd_new" action of pages opened in the first application
 * window. The constructor observes the window manager; each notification registers the action as
 * page listener on window 0, and pageOpened then points the controller at that page's action or
 * clears it.
 */
package fad.swingXt.action;

import fad.app.IApplicationPage;
import fad.app.IApplicationWindow;
import fad.app.IPageListener;
import fad.app.impl.Application;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ActionMap;

/**
 * An action that is intended to be placed in a menu and that follows the "new"
 * action of the pages opened in the first application window.
 * 
 */

public class NewContextAction extends Swing_action implements IPageListener, Observer {

	public static final String ACTION_COMMAND = "cmd_context_new";

	public NewContextAction() {
		this.setActionCommand(ACTION_COMMAND);
		this.setDoCommand("cmd_new");
		Application.getWindowManager().addObserver(this);
	}

	/**
	 * Whatever pageOpened sets, lookups of ACTION_COMMAND_KEY still get cmd_context_new.
	 */
	public Object getValue(String key) {
		if (Action.ACTION_COMMAND_KEY.equals(key))
			return ACTION_COMMAND;
		else
			return super.getValue(key);
	}

	public void dispose() {
		// Unregistering first stops further window updates reaching a disposed action.
		Application.getWindowManager().deleteObserver(this);
		super.dispose();
	}

	public void pageClosed(IApplicationPage pg) {
	}

	public void pageOpened(IApplicationPage pg) {
		ActionMap pageMap = pg.getDescriptor().getActionMap();
		// A page without an action map leaves the current controller unchanged.
		if (pageMap != null) {
			Action act = pageMap.get("cmd_new");
			if (act != null) {
				setController(new ActionControllerToAction(act));
				setActionCommand(act.getValue(Action.ACTION_COMMAND_KEY));
			} else {
				// A page lacking "cmd_new" drops an earlier page's controller and re-enables this
				// action.
				setController((Action_controller) null);
				setEnabled(true);
			}
		}
	}

	public void update(Observable o, Object arg) {
		IApplicationWindow[] windows = Application.getWindowManager().getWindows();
		// With no windows the notification is ignored.
		if (windows.length > 0) {
			windows[0].addPageListener(this);
		}
	}
}
