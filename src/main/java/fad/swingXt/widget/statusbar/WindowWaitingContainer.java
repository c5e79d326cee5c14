package fad.swingXt.widget.statusbar;

import java.awt.BorderLayout;
import java.awt.Window;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import fad.swingXt.Swing_busy_label;

/**
 * The part of a status bar that shows while its window is busy (its "waiting" property is true):
 * a spinning busy label.
 */
public class WindowWaitingContainer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Swing_busy_label label = new Swing_busy_label("Bitte warten ...");
	private final PropertyChangeListener listener = e -> set_waiting(Boolean.TRUE.equals(e.getNewValue()));

	public WindowWaitingContainer(Window window) {
		super(new BorderLayout());
		setOpaque(false);
		add(label, BorderLayout.WEST);
		set_waiting(false);
		if (window != null)
			window.addPropertyChangeListener("waiting", listener);
	}

	private void set_waiting(boolean waiting) {
		label.setBusy(waiting);
		label.setVisible(waiting);
	}
}
