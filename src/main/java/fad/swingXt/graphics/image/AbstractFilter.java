/*
 * Base for BufferedImageOp filters that keep the image geometry: bounds match the source, points
 * map to themselves and no rendering hints are given, so subclasses only supply filter.
 */
package fad.swingXt.graphics.image;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

public abstract class AbstractFilter implements BufferedImageOp
{
 @Override
 public Rectangle2D getBounds2D( BufferedImage src )
  { return new Rectangle( 0, 0, src.getWidth(), src.getHeight() ); }

 /**
  * dst is ignored and a copy of src is returned, since filtering moves no pixel.
  */
 @Override
 public Point2D getPoint2D( Point2D src, Point2D dst )
  { return (Point2D)src.clone(); }

 @Override
 public RenderingHints getRenderingHints()
  { return null; }

 @Override
 public abstract BufferedImage filter( BufferedImage src, BufferedImage dst );

 // creates an empty image of the source's size; if dstCM is null,
 // the source image's color model is used
 @Override
 public BufferedImage createCompatibleDestImage( BufferedImage src, ColorModel dstCM)
  {
    if (dstCM == null)
       dstCM = src.getColorModel();
    return new BufferedImage(dstCM,
                             dstCM.createCompatibleWritableRaster(
                                src.getWidth(),
                                src.getHeight()),
                             dstCM.isAlphaPremultiplied(), null);
  }

}
