/*
 * Drawing surface used by scenes: make and draw images, translate, clip, and save or restore
 * drawing state, which the Java 2D version keeps as a stack.
 */
package appKit;

import appKit.image.Image;

import java.awt.Shape;

public abstract interface GraphicsContext
{
  public abstract void dispose();

  public abstract Image createCompatibleImage(int width, int height);

  public abstract void saveState();

  public abstract void restoreState();

  public abstract void translate(int x, int y);

  public abstract void drawImage(Image image, int x, int y);

  public abstract void clipBounds(int x, int y, int width, int height);

  public abstract Shape getClip();

  public abstract void setClip(Shape shape);
}
