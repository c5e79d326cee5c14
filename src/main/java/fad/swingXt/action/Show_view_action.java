/*
 * Activates a view, named by the "view_id" parameter, on the page of the application window that
 * contains the action's source. It returns false without any change when there is no window
 * ancestor, the id is null or empty, or the page has no view with that id.
 */
package fad.swingXt.action;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.impl.Application;
import fad.app.impl.WindowManager;

import java.awt.Container;
import java.util.Optional;

import galteza.text.Strings;

public class Show_view_action extends Swing_action_base
{
	public static final String VIEW_ID_PARAM_KEY = "view_id";

	public Show_view_action() {
		setActionCommand("cmd_show_view");
	}

	@Override
	protected boolean doExecute() throws Throwable {
		Optional<?> acontainer = source_window_ancestor();
		if( !acontainer.isPresent() ) return false;
		WindowManager wmgr = Application.getWindowManager();
		IApplicationWindow awind = wmgr.getAppWindow((Container) acontainer.get());
		String view_id = Strings.nullToEmpty((String) getParameter(VIEW_ID_PARAM_KEY));
		if( view_id.isEmpty() ) return false;
		IView view = awind.getPage().getView(view_id);
		if( view == null ) return false;
		awind.getPage().active_view(view);
		return true;
	}
}
