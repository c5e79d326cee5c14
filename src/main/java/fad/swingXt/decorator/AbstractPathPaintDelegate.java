package fad.swingXt.decorator;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

/**
 * Painter of a shape: the shape that createShape gives is filled with the fill paint and, when a
 * border paint is set, outlined with it. The OUTLINE style draws the border alone.
 */
public abstract class AbstractPathPaintDelegate<T> extends Paint_delegate_base<T> {

	public static enum Style {
		/** fill and border */
		FILLED,
		/** border only */
		OUTLINE
	}

	private Paint fill;
	private Paint borderPaint;
	private float borderWidth = 1f;
	private Style style = Style.FILLED;

	public AbstractPathPaintDelegate() {
		super();
	}

	/**
	 * The shape to paint inside an area of the given size.
	 */
	protected abstract Shape createShape(Graphics2D g, T comp, int width, int height);

	public Paint getFill() {
		return fill;
	}

	/**
	 * A Color or a gradient; null fills nothing.
	 */
	public void setFill(Paint fill) {
		this.fill = fill;
		setDirty(true);
	}

	public Paint getBorderPaint() {
		return borderPaint;
	}

	public void setBorderPaint(Paint borderPaint) {
		this.borderPaint = borderPaint;
		setDirty(true);
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
		setDirty(true);
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
		setDirty(true);
	}

	/**
	 * Width of the border that is painted, 0 when none is.
	 */
	protected float painted_border_width() {
		return borderPaint != null && borderWidth > 0 ? borderWidth : 0;
	}

	@Override
	public void doPaint(Graphics2D g, T comp, int width, int height) {
		Shape shape = createShape(g, comp, width, height);
		if (shape == null) {
			return;
		}
		if (style != Style.OUTLINE && fill != null) {
			g.setPaint(calculateSnappedPaint(fill, width, height));
			g.fill(shape);
		}
		if (painted_border_width() > 0) {
			g.setPaint(calculateSnappedPaint(borderPaint, width, height));
			g.setStroke(new BasicStroke(borderWidth));
			g.draw(shape);
		}
	}
}
