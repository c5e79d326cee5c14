package fad.swingXt.decorator;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Paints a rectangle, optionally with rounded corners. Without a width or height it takes the
 * size of the painted area less the insets; a stretched axis always does.
 */
public class Rectangle_painter<T> extends AbstractPathPaintDelegate<T> {

	private int width = -1;
	private int height = -1;
	private boolean rounded = false;
	private int roundWidth = 0;
	private int roundHeight = 0;

	public Rectangle_painter() {
		super();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		setDirty(true);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
		setDirty(true);
	}

	public boolean isRounded() {
		return rounded;
	}

	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		setDirty(true);
	}

	public int getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(int roundWidth) {
		this.roundWidth = roundWidth;
		setDirty(true);
	}

	public int getRoundHeight() {
		return roundHeight;
	}

	public void setRoundHeight(int roundHeight) {
		this.roundHeight = roundHeight;
		setDirty(true);
	}

	@Override
	protected Shape createShape(Graphics2D g, T comp, int areaWidth, int areaHeight) {
		Insets insets = getInsets();
		int w = width >= 0 ? width : areaWidth - insets.left - insets.right;
		int h = height >= 0 ? height : areaHeight - insets.top - insets.bottom;
		Rectangle r = calcPos(w, h, areaWidth, areaHeight);
		if (isHorizontalStretch() || width < 0) {
			r.x = insets.left;
			r.width = areaWidth - insets.left - insets.right;
		}
		if (isVerticalStretch() || height < 0) {
			r.y = insets.top;
			r.height = areaHeight - insets.top - insets.bottom;
		}
		// A border is drawn on the shape's edge: the shape shrinks by half its width, so all of it
		// lies inside the area.
		float b = painted_border_width();
		float x = r.x + b / 2, y = r.y + b / 2;
		float rw = Math.max(0, r.width - b), rh = Math.max(0, r.height - b);
		if (b > 0 && b <= 1) {
			// a one pixel line sits on the last pixel column and row
			x = r.x;
			y = r.y;
			rw = Math.max(0, r.width - 1);
			rh = Math.max(0, r.height - 1);
		}
		if (rounded) {
			return new RoundRectangle2D.Float(x, y, rw, rh, roundWidth, roundHeight);
		}
		return new Rectangle2D.Float(x, y, rw, rh);
	}
}
