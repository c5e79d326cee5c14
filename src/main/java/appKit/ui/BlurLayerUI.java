/*
 * A Swing layer that paints its component into an offscreen RGB image. It then draws that image
 * through a 3x3 box-blur convolution onto the real graphics.
 */
package appKit.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JComponent;
import javax.swing.plaf.LayerUI;

public class BlurLayerUI<T extends JComponent> extends LayerUI<T> {
	private BufferedImage mOffscreenImage;


	private BufferedImageOp mOperation;

	public BlurLayerUI() {
		// Each of the nine weights is 1/9, so every output pixel is the average of itself and its
		// eight neighbours. EDGE_NO_OP copies the one-pixel border unblurred.
		float ninth = 1.0f / 9.0f;
		float[] blurKernel = {
				ninth, ninth, ninth,
				ninth, ninth, ninth,
				ninth, ninth, ninth
		};

		mOperation = new ConvolveOp(new Kernel(3, 3, blurKernel),
				ConvolveOp.EDGE_NO_OP, null);
	}

	@Override
	public void paint(Graphics g, JComponent c){
		int w = c.getWidth();
		int h = c.getHeight();

		// BufferedImage rejects a zero width or height, so an empty component paints nothing.
		if(w == 0 || h == 0) {
			return;
		}

		// Only create the offscreen image if the one we have
		// is the wrong size.
		if(mOffscreenImage == null ||
				mOffscreenImage.getWidth() != w ||
				mOffscreenImage.getHeight() != h) {
			// TYPE_INT_RGB has no alpha channel, so the blurred result is fully opaque.
			mOffscreenImage = new BufferedImage(w, h,
					BufferedImage.TYPE_INT_RGB);
		}

		Graphics2D ig2 = mOffscreenImage.createGraphics();


		ig2.setClip(g.getClip());

		super.paint(ig2, c);

		ig2.dispose();

		Graphics2D g2 = (Graphics2D)g;
		g2.drawImage(mOffscreenImage, mOperation, 0, 0);
	}
}
