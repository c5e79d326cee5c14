/*
 * Paints straight onto a BufferedImage: paint creates the image's graphics, runs doPaint at the
 * image's full size and disposes the graphics.
 */
package fad.swingXt.decorator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Paints directly onto a BufferedImage without any JComponent dependencies.
 */
public class ImagePaintDelegateSupport<T extends BufferedImage> extends Paint_delegate_support_base<BufferedImage> {
	
	public void paint(BufferedImage img) {
		Graphics2D g2d = img.createGraphics();
		doPaint(g2d, img, img.getWidth(), img.getHeight());
		g2d.dispose();
	}

	@Override
        public Paint_delegate_base<JComponent> getComponentPainter() {
	return null;
        }

	@Override
	public void setComponentTransparency(float alpha) {
	   // Nothing to do.
	}

}
