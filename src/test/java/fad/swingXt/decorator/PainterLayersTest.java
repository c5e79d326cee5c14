/*
 * Paints a Swing_label into a 20×20 image and reads single pixels to check where each painter
 * draws, and how component transparency and painter removal change that.
 */
package fad.swingXt.decorator;

import static org.junit.Assert.assertEquals;

import fad.swingXt.Swing_label;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.junit.Test;

/**
 * A label paints its painters by layer around its own painting: the background layer under it,
 * the foreground layer over it, its own painting with the component transparency.
 */
public class PainterLayersTest {

	/**
	 * A size of 0 leaves width and height unset; in these tests such a painter covers the whole
	 * label. A positive size gives a square, which the test reads at the centre (10,10), not at
	 * (1,1).
	 */
	private static Rectangle_painter<JComponent> rectangle(Color fill, int size) {
		Rectangle_painter<JComponent> painter = new Rectangle_painter<JComponent>();
		painter.setFill(fill);
		if (size > 0) {
			painter.setWidth(size);
			painter.setHeight(size);
		}
		return painter;
	}

	private static int rgb(Swing_label label, int x, int y) {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		label.paint(g);
		g.dispose();
		// The mask drops the alpha byte, so results compare with plain 0xRRGGBB values.
		return image.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void layers_paint_under_and_over_the_component() {
		Swing_label label = new Swing_label();
		label.setOpaque(true);
		label.setBackground(Color.WHITE);
		label.setSize(20, 20);
		Rectangle_painter<JComponent> foreground = rectangle(Color.BLUE, 4);
		label.setPainter(Paint_delegate_support_default.FOREGROUND_LAYER, foreground);
		label.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, rectangle(Color.RED, 0));

		// The label is opaque and fully shown, so its white fill hides the red background layer at
		// (1,1), while the blue foreground square shows at the centre.
		assertEquals(0xffffff, rgb(label, 1, 1));
		assertEquals(0x0000ff, rgb(label, 10, 10));

		// With transparency 0 the label's own white fill no longer covers the background layer, so
		// the red painter shows.
		label.setComponentTransparency(0f);
		assertEquals(0xff0000, rgb(label, 1, 1));

		// The predicate matches only the blue painter, so only the red one remains.
		label.remove_all_painters(p -> p == foreground);
		assertEquals(0xff0000, rgb(label, 10, 10));
		assertEquals(1, label.getPainters().size());
	}

	@Test
	public void an_outline_draws_the_border_alone() {
		Swing_label label = new Swing_label();
		label.setSize(20, 20);
		Rectangle_painter<JComponent> outline = rectangle(Color.RED, 0);
		outline.setBorderPaint(Color.GREEN);
		outline.setStyle(AbstractPathPaintDelegate.Style.OUTLINE);
		label.setPainter(Paint_delegate_support_default.BACKGROUND_LAYER, outline);
		// Anti-aliasing is off, so the edge pixels are pure green rather than blended.
		outline.setAntiAliasing(Paint_delegate_base.AntiAliasing.OFF);

		assertEquals(0x00ff00, rgb(label, 0, 10));
		assertEquals(0x00ff00, rgb(label, 19, 19));
		// The OUTLINE style leaves the inside unfilled. The label is not opaque, so the centre
		// keeps the image's initial black.
		assertEquals(0x000000, rgb(label, 10, 10));
	}
}
