/*
 * Paints an optional image behind its children, which a BoxLayout stacks vertically, and places
 * the image according to a Style value. setImage and setStyle fire property changes and repaint
 * only when the value actually changes. setImage(URL) reads through ImageIO and routes to
 * setImage(Image). Without an explicitly set preferred size, the image's own dimensions become the
 * preferred size once they are known. paintComponent draws on a copy of the Graphics inside the
 * insets and disposes the copy on every exit path.
 */
package fad.swingXt;

import fad.util.Assert;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Panel wich paints image as background.
 */
public class Swing_image_panel extends JComponent {
  public enum Style {
    CENTERED,
    LEFT,
    TILED,
    SCALED,
    SCALED_KEEP_ASPECT_RATIO
  }

  /**
   * Null means nothing is drawn beyond the superclass painting.
   */
  private Image img;

  /**
   * How to paint image.
   */
  private Style style = Style.LEFT;

  public Swing_image_panel() {
    setOpaque(false);
    // Non-opaque, so the parent shows wherever the image does not cover.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  public Swing_image_panel(Image img) {
    setOpaque(false);
    setImage(img);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  /**
   * Specify how to paint image: {@code LEFT} by default.
   *
   * @param style one of supported value
   */
  public void setStyle(Style style) {
    // Only a new value fires the "style" event and repaints; there is no revalidate because
    // getPreferredSize does not depend on style.
    if (this.style != style) {
      Style oldVal = this.style;
      this.style = style;
      firePropertyChange("style", oldVal, style);
      repaint();
    }
  }

  public void clear() {
    // Unlike setImage(null), this fires the event and repaints even when no image was set, and it
    // only invalidates rather than revalidating.
    Image old = img;
    img = null;
    firePropertyChange("image", old, null);
    invalidate();
    repaint();
  }

  public Style getStyle() {
    return style;
  }

  public void setImage(Image img) {
    // Reference comparison, so passing the same Image object again does nothing; a different image
    // revalidates because the preferred size may follow the image size.
    if (img != this.img) {
      Image old = this.img;
      this.img = img;
      firePropertyChange("image", old, this.img);
      revalidate();
      repaint();
    }
  }

  public void setImage(URL url) {
    if (url == null) {
      setImage((Image) null);
    }
    else {
      try {
        // ImageIO.read returns null when no reader fits the data, which clears the image; a thrown
        // exception only goes to Assert.debug and the current image stays.
        setImage(ImageIO.read(url));
      }
      catch(Exception x) {
        Assert.debug(x);
      }
    }
  }

  private Dimension preferred_size;

  @Override
  public void setPreferredSize(Dimension size) {
    // Remembered so getPreferredSize can tell an explicit size from an image-derived one; passing
    // null restores image-derived sizing.
    preferred_size = size;
    super.setPreferredSize(size);
  }

  public Image getImage() {
    return img;
  }

  @Override
  public Dimension getPreferredSize() {
    // A width or height of -1 means the Image does not know its size yet, so the default
    // computation is used until it does.
    if (preferred_size == null && img != null) {
      int w = img.getWidth(null);
      int h = img.getHeight(null);
      if (w == -1 || h == -1) {
        return super.getPreferredSize();
      }
      return new Swing_dimension(w, h);
    }
    return super.getPreferredSize();
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2d = (Graphics2D) g.create();
    // The hints go on the copy only, so the caller's Graphics keeps its settings.
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // super.paintComponent receives the original Graphics, not the hinted copy.
    super.paintComponent(g);

    if (img != null) {

      // Swing-related conversion.
      int img_width = Swing.scale(img.getWidth(null));
      int img_height = Swing.scale(img.getHeight(null));
      if (img_width == -1 || img_height == -1) {
        g2d.dispose();
        return; // not loaded;
      }

      Swing_insets insets = Swing_insets.create(getInsets());

      // Area where we paint the image.
      int target_width = getWidth() - insets.left - insets.right;
      int target_height = getHeight() - insets.top - insets.bottom;

      // A null style draws the same way as LEFT: natural size, at the top-left inner corner.
      if (style == null) {
        g2d.drawImage(img, insets.left, insets.top, this);
        g2d.dispose();
        return;
      }

      switch(style) {
        case LEFT:
          g2d.drawImage(img, insets.left, insets.top, this);
          g2d.dispose();
          return;
        case CENTERED:
          // Example: a 200x100 inner area with no insets and a 50x40 image gives x = 75 and y =
          // 30. Only the part inside the clip is copied, and imgx and imgy shift into the image by
          // as much as the clip cuts from its top-left.
          Rectangle clipBounds = g2d.getClipBounds();

          int x = ((target_width - img_width) / 2) + insets.left;
          int y = ((target_height - img_height) / 2) + insets.top;
          Rectangle rect = SwingUtilities.computeIntersection(x, y, img_width, img_height, clipBounds);
          // computeIntersection zeroes every field when the rectangles do not overlap, so this
          // catches an image that lies wholly outside the clip.
          if (rect.x == 0 && rect.y == 0 && (rect.width == 0 || rect.height == 0)) {
            g2d.dispose();
            return;
          }

          int imgx = rect.x - x;
          int imgy = rect.y - y;
          int imgw = rect.width;
          int imgh = rect.height;

          g2d.drawImage(img, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, imgx, imgy, imgx + imgw, imgy + imgh, null);
          break;

        case TILED:
          // painted the same way as SCALED
        case SCALED:
          // Stretches the image to fill the inner area and ignores the aspect ratio.
          g2d.drawImage(img, insets.left, insets.top, target_width, target_height, null);
          break;
        case SCALED_KEEP_ASPECT_RATIO:
          // The smaller ratio is the one that lets the image fit in both directions.
          float scale = Math.min(
            (float) target_width / (float) img_width,
            (float) target_height / (float) img_height);

          int iw = (int) (img_width * scale);
          int ih = (int) (img_height * scale);
          int width, height;

          // The side that overflows its target more, relative to its size, is fitted and the other follows the aspect
          // ratio. Example: a 400x100 image in 200x200 gives width 200, height 50, y = 75 + top
          // inset.
          if ((float) target_width / (float) img_width < (float) target_height / (float) img_height) {
            width = target_width;
            height = (int) (img_height * ((float) width / (float) img_width));
          }
          else {
            height = target_height;
            width = (int) (img_width * ((float) height / (float) img_height));
          }


          // Centres the fitted image; on the side that fills the area, the offset is just the
          // inset.
          x = ((target_width - width) / 2) + insets.left;
          y = ((target_height - height) / 2) + insets.top;

          g2d.drawImage(img, x, y, width, height, null);
          break;
        default:
          g2d.drawImage(img, insets.left, insets.top, this);
          break;
      }
    }
    g2d.dispose();
  }
}
