/*
 * Fits a shape into the painted area. createShape shrinks the area from calcPos to leave room for
 * the border and maps the shape's bounds onto it, and the base class then fills and outlines the
 * result.
 */
package fad.swingXt.decorator;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints a shape scaled into the painted area less the insets; with no shape set it paints an
 * ellipse of that area.
 */
public class ShapePaintDelegate<T> extends AbstractPathPaintDelegate<T> {

	private Shape shape;

	public ShapePaintDelegate() {
		super();
		setHorizontalStretch(true);
		setVerticalStretch(true);
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
		setDirty(true);
	}

	@Override
	protected Shape createShape(Graphics2D g, T comp, int width, int height) {
		Rectangle r = calcPos(width, height, width, height);
		float b = painted_border_width();
		// Insets the area by half the border on each side and makes it one pixel narrower and
		// shorter; for example, width 20 with border 2 gives width 17 at r.x + 1.
		Rectangle2D area = new Rectangle2D.Float(r.x + b / 2, r.y + b / 2, Math.max(0, r.width - b - 1), Math.max(0, r.height - b - 1));
		if (shape == null) {
			return new Ellipse2D.Double(area.getX(), area.getY(), area.getWidth(), area.getHeight());
		}
		Rectangle2D bounds = shape.getBounds2D();
		// A zero width or height would divide by zero in the scaling below, so such a shape is
		// returned unscaled.
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
			return shape;
		}
		AffineTransform at = new AffineTransform();
		at.translate(area.getX(), area.getY());
		at.scale(area.getWidth() / bounds.getWidth(), area.getHeight() / bounds.getHeight());
		at.translate(-bounds.getX(), -bounds.getY());
		return at.createTransformedShape(shape);
	}
}
