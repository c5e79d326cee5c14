/*
 * Implements the drawing interface over a Java 2D Graphics2D. saveState pushes the current context
 * and switches to a copy, so later transforms and clips touch only the copy. restoreState disposes
 * that copy and pops the saved one back. The current context is volatile and the Swing host
 * reassigns it directly on each paint, which is why an empty constructor exists.
 */
package appKit;

import appKit.image.Image;
import appKit.image.Java2dImage;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class Java2dGraphicsContext
  implements GraphicsContext
{
  protected volatile Graphics2D currentGraphics2dContext;
  private final ArrayList<Graphics2D> stateStack = new ArrayList();

  public Java2dGraphicsContext(Graphics2D graphics)
  {
    this.currentGraphics2dContext = graphics;
  }

  protected Java2dGraphicsContext() {
  }

  public void dispose() {
    this.currentGraphics2dContext.dispose();
  }

  public void saveState() {
    this.stateStack.add(this.currentGraphics2dContext);
    this.currentGraphics2dContext = ((Graphics2D)this.currentGraphics2dContext.create());
  }

  public void restoreState()
  {
    // Calling restoreState with nothing saved does nothing and leaves the current context in use.
    if (this.stateStack.size() > 0) {
      this.currentGraphics2dContext.dispose();
      this.currentGraphics2dContext = this.stateStack.remove(this.stateStack.size() - 1);
    }
  }

  public void translate(int x, int y) {
    this.currentGraphics2dContext.translate(x, y);
  }

  public void drawImage(Image image, int x, int y) {
    Java2dImage java2dImage;
    if ((image instanceof Java2dImage))
      java2dImage = (Java2dImage)image;
    else {
      // Non-Java2D images are wrapped so the overload below can get a BufferedImage.
      java2dImage = new Java2dImage(image);
    }
    drawImage(java2dImage, x, y);
  }

  public void drawImage(Java2dImage image, int x, int y) {
    BufferedImage bufferedImage = image.getBufferedImage();
    // A null observer is passed, so no image-update callbacks occur.
    this.currentGraphics2dContext.drawImage(bufferedImage, x, y, null);
  }

  public Image createCompatibleImage(int width, int height) {
    BufferedImage bufferedImage = this.currentGraphics2dContext.getDeviceConfiguration().createCompatibleImage(width, height, 2);

    return new Java2dImage(bufferedImage);
  }

  public void clipBounds(int x, int y, int width, int height) {
    this.currentGraphics2dContext.clipRect(x, y, width, height);
  }

  public Shape getClip() {
    return this.currentGraphics2dContext.getClip();
  }

  public void setClip(Shape shape) {
    this.currentGraphics2dContext.setClip(shape);
  }
}
