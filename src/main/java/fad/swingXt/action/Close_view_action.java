package fad.swingXt.action;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.impl.Application;

import java.awt.Container;
import java.util.Optional;

import galteza.text.Strings;

/**
 * Closes the view whose id is given by the {@link #VIEW_ID_PARAM_KEY} parameter
 * in the window of the action source.
 */
public class Close_view_action extends Swing_action_base {
    /**
     * Name of the parameter that holds the id of the view to close.
     */
    public static final String VIEW_ID_PARAM_KEY = "view_id";
	
	public Close_view_action () {
		super();
		setActionCommand("cmd_close_view"); //$NON-NLS-1$
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean doExecute () throws Throwable {
		final Optional optCont = source_window_ancestor();
		if (!optCont.isPresent()) {
			return false;
		}
		final Container cont = (Container) optCont.get();
		final IApplicationWindow awin = Application.getWindowManager().getAppWindow(cont);
		final String viewID = Strings.nullToEmpty((String) getParameter(VIEW_ID_PARAM_KEY));
		// A missing or empty view id does nothing and answers false.
		if (viewID.isEmpty()) {
			return false;
		}
		final IView view = awin.getPage().getView(viewID);
		if (view == null) {
			return false;
		}
		// Answers whatever the page reports for closing the view.
		return awin.getPage().close(view);
	}

}
