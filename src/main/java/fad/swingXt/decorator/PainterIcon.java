/*
 * Turns a painter into a Swing Icon of fixed size. Each paintIcon call asks getPainter for the
 * painter and paints it on a copy of the graphics that is moved to the icon's corner and clipped
 * to that size, so the caller's graphics are left unchanged.
 */
package fad.swingXt.decorator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An icon of a fixed size that the painter of getPainter paints.
 */
public abstract class PainterIcon implements Icon {

	private final Dimension size;

	public PainterIcon(Dimension size) {
		// The size is copied, so later changes to the caller's Dimension do not resize the icon.
		this.size = new Dimension(size);
	}

	public abstract Paint_delegate_base getPainter();

	@SuppressWarnings("unchecked")
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Paint_delegate_base painter = getPainter();
		if (painter == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			g2.clipRect(0, 0, size.width, size.height);
			painter.paint(g2, c, size.width, size.height);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		return size.width;
	}

	@Override
	public int getIconHeight() {
		return size.height;
	}
}
