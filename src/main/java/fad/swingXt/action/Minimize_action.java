package fad.swingXt.action;

import java.util.Optional;

import javax.swing.JFrame;

/**
 * Minimizes the source's window. If the window is no JFrame or there is no
 * window, the action evaluates to false.
 */
public class Minimize_action extends Swing_action_base {

	public Minimize_action() {
		this.setActionCommand("cmd_minimize_window");
	}

	protected boolean doExecute() throws Throwable {

		Optional<?> ancestor = this.source_window_ancestor();

		if (!ancestor.isPresent()) {
			return false;
		}

		if (ancestor.get() instanceof JFrame) {
			JFrame frame = (JFrame) ancestor.get();

			// Only JFrame windows are iconified. The action reports true once the request is made.
			frame.setState(JFrame.ICONIFIED);
			return true;
		}
		return false;

	}
}
