/*
 * Draws a small filled arrow as a Swing Icon, built row by row from horizontal lines in the
 * current color. The size field sets the height in pixels and half the width, so getIconWidth and
 * getIconHeight report 2*size and size. The one-argument constructor uses size 4 and the system
 * dark-shadow color. Setters take effect at the next paint.
 */
package fad.swingXt.resource;

import fad.swingXt.Swing_frame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.Icon;
import javax.swing.JButton;

public class ArrowIcon implements Icon {

	public static enum Direction {
		UP, DOWN, LEFT, RIGHT
	};

	private Direction direction;
	private int size;
	private Color color;

	public ArrowIcon(Direction dir) {
		setDirection(dir);
		setSize(4);
		setColor(SystemColor.controlDkShadow);
	}

	public ArrowIcon(Direction dir, int size, Color color) {
		setDirection(dir);
		setSize(size);
		setColor(color);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	// note that the x and y coordinates indicate the upper left
	// corner of the icon
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);

		// Each of the size rows i is one horizontal line at y+i; with size 4, UP draws row 0 from
		// x+3 to x+4 and row 3 from x+0 to x+7, and DOWN the reverse, so each arrow fills a 2*size
		// by size box. A null direction draws nothing.
		for (int i = 0; i < size; i++)
			if (direction == Direction.UP) {
				// UP ARROW..
				g.drawLine(x + (size - (i + 1)), y + i, x + (size + i), y + i);
			} else if (direction == Direction.DOWN) {
				// DOWN ARROW...
				g.drawLine(x + i, y + i, x + ((size * 2) - (i + 1)), y + i);
			} else if (direction == Direction.LEFT) {
				g.drawLine(x + size, y + i, x + i, y + i);
			} else if (direction == Direction.RIGHT) {
				// RIGHT ARROW...
				g.drawLine(x + size, y + i, x + ((size * 2) - (i + 1)), y + i);
			}

	}

	@Override
	public int getIconWidth() {
		return size * 2;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	/**
	 * Shows a LEFT arrow on a button in a frame, for viewing the icon by eye.
	 */
	public static void main(String[] args) {
		Swing_frame frame = new Swing_frame();
		frame.addComponent(new JButton(new ArrowIcon(Direction.LEFT)));
		frame.setSize(400, 400);
		frame.setVisible(true);
	}
}
