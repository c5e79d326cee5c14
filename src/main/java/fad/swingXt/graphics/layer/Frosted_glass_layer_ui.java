package fad.swingXt.graphics.layer;

import fad.swingXt.graphics.image.GaussianBlurApproximationFilter;
import fad.util.SystemUtil;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.plaf.LayerUI;

/**
 * This class is a LayerUI that applies a fast blur to the JLayerPane.
 * Just apply an instance of this clas as the registered LayerUI
 * to a JLayer object and you are set!
 * @param <T> the type of the component decorated by the layer
 */
public class Frosted_glass_layer_ui<T extends Component> extends LayerUI<T>{
  /**
   * Blur strength is 7 on Windows and 4 elsewhere. The filter below is built from it once, so it
   * stays fixed for the life of the instance.
   */
  private final int radius = SystemUtil.is_windows() ? 7 : 4;
  private final GaussianBlurApproximationFilter blurFilter = new GaussianBlurApproximationFilter(radius);//horizontal and vertical kernelsize
  
    @Override
    public void paint(Graphics graphics, JComponent component) {
      super.paint(graphics, component);

      int w = component.getWidth();
      int h = component.getHeight();
      if(w == 0 || h == 0) {
        return;//'Nothing to display'
      }
      Graphics2D g2d = (Graphics2D)graphics;
            
      // The blurred snapshot is rebuilt on every paint, so it follows content changes as well as
      // size changes.
      BufferedImage snapshot = fad.swingXt.graphics.Graphics.createCompatibleImage(w, h);
      Graphics2D ig2 = snapshot.createGraphics();
      ig2.setClip(graphics.getClip());
      super.paint(ig2, component);
      ig2.dispose();
      // Working at half size makes the blur cheaper and wider on screen. For example, an 800x600
      // component is blurred at 400x300 and then stretched back.
      BufferedImage bi = resize(snapshot, Math.max(1, w / 2), Math.max(1, h / 2));//blur a half-size copy, then scale it back up
      ig2 = bi.createGraphics();
      ig2.drawImage(bi, blurFilter, 0, 0);
      ig2.dispose();
      g2d.drawImage(resize(bi, w, h), null, 0,0);
      // A black fill at 80% opacity darkens the snapshot.
      g2d.setPaint(SystemColor.black);
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
      g2d.fillRect(0, 0, w, h);
  }
    
    /**
     * Scales the given image to the given size and draws the result into a new ARGB BufferedImage.
     * @param img
     * @param width
     * @param height
     * @return 
     */
  public static BufferedImage resize(BufferedImage img, int width, int height) {
    Image scaleimg = img.getScaledInstance(width, height,Image.SCALE_FAST);
    // create BufferedImage
    BufferedImage bufImg = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bufImg.createGraphics();
    // render image to BufferedImage
    g.drawImage(scaleimg, 0, 0, null);
    g.dispose();
    //return it
    return bufImg;
  }
}
