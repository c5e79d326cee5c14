package fad.app;

import java.util.EventListener;

/**
 * Is told when a page opens or closes a view and when a view gains or loses focus.
 */
public interface IViewListener extends EventListener {

	void viewOpened(IApplicationPage page, IView view);

	void viewClosed(IView view);

	void viewFocusGained(IView view);

	void viewFocusLost(IView view);
}
