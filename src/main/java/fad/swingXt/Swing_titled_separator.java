/*
 * Lays out a title label and one or two horizontal separator lines in a GridBagLayout, and
 * rebuilds that layout whenever the title or the alignment changes. layout_parts removes all
 * children and adds them again. It adds a left line when the alignment is CENTER, RIGHT or
 * TRAILING or when there is no title, then the label, then a right line unless the alignment is
 * RIGHT or TRAILING. Font and foreground are passed on to the label so the title follows the
 * panel's styling.
 */
package fad.swingXt;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A title followed (or, right-aligned, preceded; centered, enclosed) by a horizontal line, to
 * head a group of fields.
 */
public class Swing_titled_separator extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel label = new JLabel();
	private final JSeparator left = new JSeparator();
	private final JSeparator right = new JSeparator();
	private int alignment = SwingConstants.LEADING;

	public Swing_titled_separator() {
		this("");
	}

	public Swing_titled_separator(String title) {
		super(new GridBagLayout());
		setOpaque(false);
		label.setText(title);
		layout_parts();
	}

	public String getTitle() {
		return label.getText();
	}

	public void setTitle(String title) {
		String old = label.getText();
		label.setText(title);
		firePropertyChange("title", old, title);
		layout_parts();
	}

	/** LEFT/LEADING, CENTER or RIGHT/TRAILING. */
	public void setHorizontalAlignment(int alignment) {
		this.alignment = alignment;
		layout_parts();
	}

	public int getHorizontalAlignment() {
		return alignment;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The JPanel constructor may set the font and colours during its own setup, before this
		// class's fields are initialized, so label can still be null here.
		if (label != null)
			label.setFont(font);
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		if (label != null)
			label.setForeground(fg);
	}

	private void layout_parts() {
		removeAll();
		boolean hasTitle = label.getText() != null && !label.getText().isEmpty();
		boolean lineLeft = alignment == SwingConstants.CENTER || alignment == SwingConstants.RIGHT
				|| alignment == SwingConstants.TRAILING;
		boolean lineRight = alignment != SwingConstants.RIGHT && alignment != SwingConstants.TRAILING;
		int x = 0;
		int gap = Swing.scale(4);
		if (lineLeft || !hasTitle)
			add(left, line(x++, hasTitle ? new Insets(0, 0, 0, gap) : new Insets(0, 0, 0, 0)));
		if (hasTitle) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = x++;
			c.anchor = GridBagConstraints.WEST;
			add(label, c);
			if (lineRight)
				add(right, line(x, new Insets(0, gap, 0, 0)));
		}
		revalidate();
		repaint();
	}

	/**
	 * The label keeps weightx 0, so the lines take all spare width; with two lines, as in CENTER,
	 * they split it evenly, which centres the title.
	 */
	private static GridBagConstraints line(int x, Insets insets) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = insets;
		return c;
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
