/*
 * Holds an image as a flat array of packed ARGB ints stored row by row, so pixel (x, y) sits at
 * index y * width + x. Getters extract 8-bit channels by masking and shifting, and setters pack
 * channels back into one int. setDimension stores the size and allocates a fresh zeroed array;
 * subclasses override it to attach extra backing. No accessor checks bounds, so callers test with
 * isValidPosition first.
 */
package appKit.image;

import appKit.GraphicsContext;

public class Image
{
   protected int[] pixels;
   private int width, height;

   public Image(int width, int height)
   {
      setDimension(width, height);
   }

   protected Image(int width, int height, int[] source)
   {
      this(width, height);
      // source must hold at least width * height ints.
      System.arraycopy(source, 0, pixels, 0, width * height);
   }

   protected void setDimension(int width, int height)
   {
      this.width = width;
      this.height = height;
      allocPixelsArray();
   }
   
   protected void allocPixelsArray()
   {
      pixels = new int[width*height];
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }
   
   public final int getAlphaComponent(int x, int y)
   {
      // The unsigned shift keeps alpha 0xFF as 255 instead of a negative number.
      return (pixels[y * width + x] & 0xFF000000) >>> 24;
   }
   
   public final int getRed(int x, int y)
   {
      return (pixels[y * width + x] & 0x00FF0000) >>> 16;
   }
   
   public int getGreen(int x, int y)
   {
      return (pixels[y * width + x] & 0x0000FF00) >>> 8;
   }
   
   public int getBlue(int x, int y)
   {
      return (pixels[y * width + x] & 0x000000FF);
   }
   
   public void setPixel(int x, int y, int alpha, int rgb)
   {
      // rgb must have a zero top byte; for example alpha 128 and rgb 0x336699 give 0x80336699.
      pixels[y * getWidth() + x] = (alpha << 24) + rgb;
   }

   public void setPixel(int x, int y, int argb)
   {
      pixels[y * getWidth() + x] = argb;
   }

   public void setPixel(int x, int y, int red, int green, int blue)
   {
      // Keeps the pixel's current alpha and replaces only the colour channels.
      setPixel(x, y, getAlphaComponent(x, y), red, green, blue);
   }

   public void setPixel(int x, int y, int alpha, int red, int green, int blue)
   {
      pixels[y * getWidth() + x] = (alpha << 24) + (red << 16) + (green << 8) + blue;
   }
   
   public boolean isValidPosition(int x, int y)
   {
      return ((x >= 0 && x < getWidth()) && (y>=0 && y < getHeight()));
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof Image))
         return false;
      Image image = (Image) obj;
      if (getWidth() != image.getWidth() || getHeight() != image.getHeight())
         return false;
      // Only size and pixel values count, so images of different classes with equal pixels are
      // equal.
      for (int i = 0; i < getWidth() * getHeight(); i++)
        if (pixels[i] != image.pixels[i])
           return false;
      return true;
   }
   
   public GraphicsContext createGraphicsContext()
   {
      throw new UnsupportedOperationException();
   }
}
