/*
 * Checks that Java2dImage reads per-pixel alpha from the BufferedImage it wraps: an opaque RGB
 * image reports full alpha, also after a copy is written back to a buffered image, and an ARGB
 * image keeps its alpha.
 */
package appKit.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class Java2dImage_test {

	@Test
	public void an_opaque_rgb_image_stays_opaque_when_copied() {
		BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, 0x123456);
		Java2dImage image = new Java2dImage(rgb);
		assertEquals(255, image.getAlphaComponent(0, 0));
		Java2dImage copy = new Java2dImage(image);
		copy.updateBufferedImage();
		// getRGB returns packed ARGB, so the opaque 0x123456 reads back with 0xFF on top.
		assertEquals(0xFF123456, copy.getBufferedImage().getRGB(0, 0));
	}

	@Test
	public void an_argb_image_keeps_its_alpha() {
		BufferedImage argb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		argb.setRGB(1, 0, 0x80123456);
		assertEquals(0x80, new Java2dImage(argb).getAlphaComponent(1, 0));
	}
}
