package fad.swingXt.widget.statusbar;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import fad.swingXt.Swing;

/**
 * The status bar at the bottom of a window: its elements stand in a row, separated by thin lines;
 * an element added to fill takes the room left over.
 */
public class IStatusBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private int count = 0;

	public IStatusBar() {
		super(new GridBagLayout());
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground") != null
						? UIManager.getColor("Separator.foreground") : java.awt.Color.LIGHT_GRAY),
				BorderFactory.createEmptyBorder(Swing.scale(2), Swing.scale(4), Swing.scale(2), Swing.scale(4))));
	}

	/** Adds the element after the others; with fill it grows into the free width. */
	public void addElement(JComponent element, boolean fill) {
		int gap = Swing.scale(4);
		if (count > 0) {
			GridBagConstraints s = new GridBagConstraints();
			s.gridx = count * 2 - 1;
			s.fill = GridBagConstraints.VERTICAL;
			s.insets = new Insets(0, gap, 0, gap);
			add(new JSeparator(SwingConstants.VERTICAL), s);
		}
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = count * 2;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = fill ? 1 : 0;
		c.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		add(element, c);
		count++;
		revalidate();
	}
}
