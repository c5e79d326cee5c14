package fad.swingXt.decorator;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;

/**
 * Paints a line of text, placed by the alignment and insets, in the fill paint or else in the
 * component's foreground. A border paint outlines the glyphs.
 */
public class TextPaintDelegate<T> extends AbstractPathPaintDelegate<T> {

	private String text;
	private Font font;

	public TextPaintDelegate() {
		this(null, null);
	}

	public TextPaintDelegate(String text) {
		this(text, null);
	}

	/**
	 * @param font the font to paint with; null takes the component's font
	 */
	public TextPaintDelegate(String text, Font font) {
		super();
		this.text = text;
		this.font = font;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		setDirty(true);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
		setDirty(true);
	}

	/**
	 * The font to paint with: this delegate's own, else the component's; null when there is none.
	 */
	protected Font calcFont(T comp) {
		if (font != null) return font;
		return comp instanceof java.awt.Component c ? c.getFont() : null;
	}

	@Override
	protected void createRenderingHints(Graphics2D g2d, T comp) {
		super.createRenderingHints(g2d, comp);
		if (font != null) {
			g2d.setFont(font);
		}
	}

	/**
	 * The text's box inside an area of the given size, by the font of the graphics.
	 */
	protected Rectangle text_bounds(Graphics2D g, int width, int height) {
		FontMetrics fm = g.getFontMetrics();
		return calcPos(fm.stringWidth(text), fm.getHeight(), width, height);
	}

	@Override
	protected Shape createShape(Graphics2D g, T comp, int width, int height) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		Rectangle r = text_bounds(g, width, height);
		return g.getFont().createGlyphVector(g.getFontRenderContext(), text)
				.getOutline(r.x, r.y + g.getFontMetrics().getAscent());
	}

	@Override
	public void doPaint(Graphics2D g, T comp, int width, int height) {
		if (text == null || text.isEmpty()) {
			return;
		}
		Rectangle r = text_bounds(g, width, height);
		Paint paint = getFill();
		if (paint == null) {
			paint = comp instanceof JComponent ? ((JComponent) comp).getForeground() : Color.BLACK;
		}
		if (getStyle() != Style.OUTLINE) {
			g.setPaint(paint);
			g.drawString(text, r.x, r.y + g.getFontMetrics().getAscent());
		}
		if (painted_border_width() > 0) {
			g.setPaint(getBorderPaint());
			g.setStroke(new java.awt.BasicStroke(getBorderWidth()));
			g.draw(createShape(g, comp, width, height));
		}
	}
}
