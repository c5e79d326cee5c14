package fad.swingXt.widget.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.AbstractBorder;

/**
 * A border that draws an icon at the right (trailing) edge of the component, vertically
 * centered, with a gap before it; the component's content keeps clear of it.
 */
public class IconBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private final Icon icon;
	private final int gap;

	public IconBorder(Icon icon, int gap) {
		this.icon = icon;
		this.gap = gap;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if (icon == null)
			return;
		boolean ltr = c.getComponentOrientation().isLeftToRight();
		int ix = ltr ? x + width - icon.getIconWidth() - gap : x + gap;
		int iy = y + (height - icon.getIconHeight()) / 2;
		icon.paintIcon(c, g, ix, iy);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		int w = icon == null ? 0 : icon.getIconWidth() + 2 * gap;
		boolean ltr = c.getComponentOrientation().isLeftToRight();
		insets.set(0, ltr ? 0 : w, 0, ltr ? w : 0);
		return insets;
	}
}
