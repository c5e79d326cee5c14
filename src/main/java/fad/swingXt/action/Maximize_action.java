package fad.swingXt.action;

import java.util.Optional;

import javax.swing.JFrame;

/**
 * Toggles the maximized state of the source's window. If the window is no
 * JFrame or there is no window, the action evaluates to false.
 */
public class Maximize_action extends Swing_action_base {

	public Maximize_action() {
		this.setActionCommand("cmd_maximize_window");
	}

	protected boolean doExecute() throws Throwable {

		Optional<?> ancestor = this.source_window_ancestor();

		if (!ancestor.isPresent()) {
			return false;
		}

		if (ancestor.get() instanceof JFrame) {

			JFrame frame = (JFrame) ancestor.get();

			int state = frame.getExtendedState();
			int flag = 0;
			// Maximized in either direction counts as maximized. Both bits are cleared and other
			// bits are kept: MAXIMIZED_HORIZ (2) & ~MAXIMIZED_BOTH (6) gives 0, NORMAL 0 gives 6.
			if ((state & JFrame.MAXIMIZED_BOTH) != 0) {
				// maximized in any direction: restore
				flag = state & ~JFrame.MAXIMIZED_BOTH;
			} else {
				flag = state | JFrame.MAXIMIZED_BOTH;
			}
			frame.setExtendedState(flag);
			return true;
		}
		return false;

	}
}
