package fad.app;

import java.util.EventListener;

/**
 * Is told when an application window gains or loses focus, is resized or is about to close.
 */
public interface IWindowListener extends EventListener {

	void windowActivated(IApplicationWindow window);

	void windowDeactivated(IApplicationWindow window);

	void windowResizing(IApplicationWindow window);

	void windowClosing(IApplicationWindow window);
}
