package fad.swingXt.decorator;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * A shadow effect over the painted area: the area and its copy moved by the offset differ in a
 * border, which is painted in the brush colour, half transparent. Rendered inside, the border
 * lies within the area (an inner shadow); else outside it (a drop shadow).
 */
public abstract class AbstractEffect<T> extends Paint_delegate_base<T> {

	private Color brushColor = Color.BLACK;
	private Point offset = new Point(0, 0);
	private boolean renderInside = false;
	private float opacity = 0.5f;

	public Color getBrushColor() {
		return brushColor;
	}

	public void setBrushColor(Color brushColor) {
		this.brushColor = brushColor;
	}

	public Point getOffset() {
		return offset;
	}

	public void setOffset(Point offset) {
		this.offset = offset;
	}

	public boolean isRenderInside() {
		return renderInside;
	}

	public void setRenderInside(boolean renderInside) {
		this.renderInside = renderInside;
	}

	@Override
	public void doPaint(Graphics2D g, T comp, int width, int height) {
		Area area = new Area(new Rectangle2D.Float(0, 0, width, height));
		Area moved = new Area(new Rectangle2D.Float(offset.x, offset.y, width, height));
		Area shadow;
		if (renderInside) {
			shadow = new Area(area);
			shadow.subtract(moved);
		} else {
			shadow = new Area(moved);
			shadow.subtract(area);
		}
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		g.setColor(brushColor);
		g.fill(shadow);
	}
}
