/*
 * Draws a one-pixel frame and reserves exactly one pixel on each side for it.
 */
package fad.swingXt.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A flat bevel: a one-pixel line whose top and left edges are darker (lowered) or lighter
 * (raised, type 0) than its bottom and right edges.
 */
public class IBevelBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;
	public static final int RAISED = 0;
	public static final int LOWERED = 1;

	private final int type;

	public IBevelBorder(int type) {
		this.type = type;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// When the look and feel has no such color, gray and white are used.
		Color shadow = UIManager.getColor("controlShadow") != null ? UIManager.getColor("controlShadow") : Color.GRAY;
		Color light = UIManager.getColor("controlLtHighlight") != null ? UIManager.getColor("controlLtHighlight") : Color.WHITE;
		// Any type other than LOWERED paints as raised.
		Color topLeft = type == LOWERED ? shadow : light;
		Color bottomRight = type == LOWERED ? light : shadow;
		g.setColor(topLeft);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		// The bottom and right lines are drawn last, so they cover the bottom-left and top-right
		// corner pixels.
		g.setColor(bottomRight);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(1, 1, 1, 1);
		return insets;
	}
}
