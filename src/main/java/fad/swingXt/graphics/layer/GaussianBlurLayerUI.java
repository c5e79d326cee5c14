package fad.swingXt.graphics.layer;

import fad.swingXt.graphics.image.GaussianBlurFilter;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.plaf.LayerUI;

/**
 * This class is a LayerUI that applies a Gaussian blur to the JLayerPane.
 * Just apply an instance of this clas as the registered LayerUI
 * to a JLayer object and you are set!
 * @param <T> the type of the component decorated by the layer
 */
public class GaussianBlurLayerUI<T extends JComponent> extends LayerUI<T>{

  private final GaussianBlurFilter blurFilter = new GaussianBlurFilter(32);
  private BufferedImage offscreenImage;

  @Override
  public void paint(Graphics g, JComponent c) {
    super.paint(g, c);

    int w = c.getWidth();
    int h = c.getHeight();
    if(w == 0 || h == 0) {
      return;
    }

    // The buffer is reallocated only on a size change, but it is repainted on every call, so the
    // blur follows the current content.
    if(offscreenImage == null || offscreenImage.getWidth() != w || offscreenImage.getHeight() != h) {
      //only create the offscreenImage if the one we have is the wrong size.
      offscreenImage = fad.swingXt.graphics.Graphics.createCompatibleImage(w, h);
    }

    Graphics2D ig2 = offscreenImage.createGraphics();
    ig2.setClip(g.getClip());
    super.paint(ig2, c);
    ig2.dispose();

    Graphics2D g2 = (Graphics2D)g.create();

    long start = System.currentTimeMillis();
    // The full-size image is blurred on every paint, and the timing around it measures that cost.
    g2.drawImage(offscreenImage, blurFilter, 0, 0);
    long end = System.currentTimeMillis();
    System.out.println("Time for GaussianBlur: " + (end - start) + " ms");
    // A white wash at 40% opacity lightens the blurred result.
    g2.setPaint(SystemColor.white);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));

    g2.fillRect(0, 0, w, h);
    g2.dispose();
  }
}
