/*
 * Pairs the pixel array of Image with a Java 2D BufferedImage and copies between them only on
 * request. updateBufferedImage pushes the array into the BufferedImage; updatePixelArray pulls
 * from it and runs only when an existing BufferedImage is wrapped. Drawing through
 * createGraphicsContext changes just the BufferedImage, and a later updateBufferedImage overwrites
 * that drawing with the array.
 */
package appKit.image;

import appKit.GraphicsContext;
import appKit.Java2dGraphicsContext;

import java.awt.image.BufferedImage;

public class Java2dImage extends Image
{
   /**
    * Set by setDimension while the super constructor runs, so this field must get no initializer,
    * which would run afterwards and overwrite it.
    */
   private BufferedImage bufferedImage;

   public Java2dImage(int width, int height)
   {
      super(width, height);
   }
   
   public Java2dImage(Image image)
   {
      // Copies the other image's pixels; the BufferedImage made by setDimension stays blank until
      // updateBufferedImage is called.
      super(image.getWidth(), image.getHeight(), image.pixels);
   }
   
   public Java2dImage(BufferedImage bufferedImage)
   {
      // The super constructor already creates a blank ARGB BufferedImage through setDimension; it
      // is replaced by the given one, and the array is then filled from it.
      super(bufferedImage.getWidth(), bufferedImage.getHeight());
      this.bufferedImage = bufferedImage;
      updatePixelArray();
   }
   
   @Override
   protected void setDimension(int width, int height)
   {
      super.setDimension(width, height);
      bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
   }
   
   public BufferedImage getBufferedImage()
   {
      return bufferedImage;
   }
   
   public void updateBufferedImage()
   {
      // Offset 0 and scan width equal to the image width match the row-by-row layout of pixels.
      bufferedImage.setRGB(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), pixels, 0, bufferedImage.getWidth());
   }
   
   private final void updatePixelArray()
   {
      // Integer ARGB hands over its raw ints, and getDataElements reuses pixels when it is large
      // enough. Other types, integer RGB too (its raw ints have no alpha), are converted to
      // default ARGB by getRGB.
      switch(bufferedImage.getType())
      {
      case BufferedImage.TYPE_INT_ARGB:
         pixels = (int[])bufferedImage.getRaster().getDataElements(0, 0, getWidth(), getHeight(), pixels);
         break;
      case BufferedImage.TYPE_INT_RGB:
      default:
         pixels = bufferedImage.getRGB(0, 0, getWidth(), getHeight(), pixels, 0, getWidth());
         break;
      }
   }
   
   @Override
   public GraphicsContext createGraphicsContext()
   {
      return new Java2dGraphicsContext(getBufferedImage().createGraphics());
   }
}
