/*
 * Static drawing helpers: changing a color's alpha, handing a component's foreground and
 * background painting to its paint delegates, bulk copying of packed ARGB pixels between images
 * and int arrays, and creating images that match the default screen configuration. The blur
 * filters use getPixels and setPixels to move whole images into arrays and back.
 */
package fad.swingXt.graphics;

import fad.swingXt.decorator.Paint_delegate;
import fad.swingXt.decorator.Paint_delegate_support;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

public final class Graphics
{
 /**
  * Resolved once when the class loads; getDefaultScreenDevice throws HeadlessException when no
  * display is available, so loading this class needs one.
  */
 public static GraphicsConfiguration defaultConfiguration =
    GraphicsEnvironment
    .getLocalGraphicsEnvironment()
    .getDefaultScreenDevice()
    .getDefaultConfiguration();


 /**
  * Keeps the color's red, green and blue and sets only the alpha, which must lie in 0..255
  * inclusive; e.g. 128 gives a half transparent copy.
  */
 public static Color turnIntoAlpha( Color source_color, int alpha )
  {
   if (alpha < 0 || alpha > 255)
   throw new IllegalArgumentException( "given alpha value is invalid (0-255)" );
   
   return new Color(source_color.getRed(), source_color.getGreen(), source_color.getBlue(), alpha);
  }
 
 
 /**
  * The delegate paints over the component's current width and height; a null delegate paints
  * nothing, and the background variant below works the same way.
  */
 public static <C extends JComponent & Paint_delegate_support> void paintForeground( C doc, java.awt.Graphics2D g )
 {
  Paint_delegate foreground = ((Paint_delegate_support)doc).foreground_paint_delegate();
  if( foreground != null ) foreground.paint( g, doc, doc.getWidth(), doc.getHeight() );
 }
 
 public static <C extends JComponent & Paint_delegate_support> void paintBackground( C doc, java.awt.Graphics2D g )
 {
  Paint_delegate foreground = ((Paint_delegate_support)doc).background_paint_delegate();
  if( foreground != null ) foreground.paint( g, doc, doc.getWidth(), doc.getHeight() );
 }

 
 /**
  *   @return get samples to work with
  */
 public static int[] getPixels( BufferedImage img, int x, int y, int w, int h, int[] pixels )
  {
   // An empty area returns a new empty array, even if a buffer was passed in.
   if (w == 0 || h == 0)
   {
    return new int[0];
   }
   
   if (pixels == null)
   {
    pixels = new int[w * h];
   }
   else if (pixels.length < w * h)
       throw new IllegalArgumentException("pixels array must have a length" +
                                          " >= w*h");
   
   int imageType = img.getType();
   // For the two packed int types the raster's data elements already are the pixel ints and are
   // copied without conversion; every other type goes through getRGB, which converts to default
   // ARGB with scan width w.
   if (imageType == BufferedImage.TYPE_INT_ARGB ||
       imageType == BufferedImage.TYPE_INT_RGB)
   {
    Raster raster = img.getRaster();
    return (int[])raster.getDataElements(x, y, w, h, pixels);
   }
   
   return img.getRGB(x, y, w, h, pixels, 0, w);
 }
 
 
 public static void setPixels( BufferedImage image, int x, int y, int w, int h,
                               int[] pixels)
  {
   
    // pixels is read row by row with stride w and must hold at least w*h entries; a null array or
    // an empty area writes nothing.
    if (pixels == null || w == 0|| h == 0)
    {
     return;
    }
    
    else if (pixels.length < w * h)
       throw new IllegalArgumentException("pixels array must have a length" +
                                          " >= w*h");

    int imageType = image.getType();
    if (imageType == BufferedImage.TYPE_INT_ARGB ||
       imageType == BufferedImage.TYPE_INT_RGB)
   {
      WritableRaster raster = image.getRaster();
      raster.setDataElements(x, y, w, h, pixels);
   }
   else
   {
      image.setRGB(x, y, w, h, pixels, 0, w);
   }
 }

 
 /**
  * These two query the default screen configuration on every call; the two-argument overload below
  * reuses defaultConfiguration instead.
  */
 public static BufferedImage createCompatibleImage( int w, int h, int transparency )
 {
  return GraphicsEnvironment
    .getLocalGraphicsEnvironment()
    .getDefaultScreenDevice()
    .getDefaultConfiguration()
    .createCompatibleImage(w, h, transparency);
 }
 
 public static VolatileImage createCompatibleVolatileImage( int w, int h, int transparency )
 {
  return GraphicsEnvironment
    .getLocalGraphicsEnvironment()
    .getDefaultScreenDevice()
    .getDefaultConfiguration()
    .createCompatibleVolatileImage( w, h, transparency );
 }
 
 
 public static BufferedImage create_compatible_transcluent_image( int w, int  h )
   { return defaultConfiguration.createCompatibleImage( w, h, Transparency.TRANSLUCENT ); }

 
 public static BufferedImage createCompatibleImage( int w, int h )
  { return defaultConfiguration.createCompatibleImage( w, h ); }

}
