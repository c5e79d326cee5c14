/*
 * Blurs an image with a separable Gaussian kernel of 2*radius+1 taps. filter runs one horizontal
 * pass twice; because each pass writes its output transposed, the second call with width and
 * height swapped blurs the original columns and turns the image back upright.
 */
package fad.swingXt.graphics.image;

import fad.swingXt.graphics.Graphics;

import java.awt.image.BufferedImage;

public class GaussianBlurFilter extends AbstractFilter
{
 public final int radius;

 public GaussianBlurFilter()
  { this( 3 ); }
 
 public GaussianBlurFilter( int radius )
  {
   if( radius < 1 ) radius= 1;
   this.radius= radius;
  }
 
 
 @Override
 public BufferedImage filter( BufferedImage source, BufferedImage target)
  {    
   int width= source.getWidth();
   int height= source.getHeight();
   
   if( target == null ) target = createCompatibleDestImage( source, null );
        
   int[] inPixels = new int[ width * height ];
   int[] outPixels = new int[ width * height ];
 
   float[] matrix= createGaussianKernel( radius );
       
   Graphics.getPixels( source, 0, 0, width, height, inPixels );
   blur( inPixels, outPixels, width, height, matrix, radius );
   blur( outPixels, inPixels, height, width, matrix, radius );
   Graphics.setPixels( target, 0, 0, width, height, inPixels );

   return target;
  }
 
 
 // blurs each row with the kernel and writes the result transposed
 static void blur( int[] source, int[] target, int width, int height, float[] matrix, int radius )
  {
   for( int y = 0; y < height; y++ )
    {
     int si = y;
     int ti = y * width;
     for( int x = 0; x < width; x++ )
      {
       float r = 0, g = 0, b = 0, a = 0;
       for( int col = -radius; col <= radius; col++ )
        {
         int ix = x + col;
         // A tap outside the row falls back to (x + width) % width, which is x itself, so missing
         // neighbours are replaced by the centre pixel; e.g. x 0, col -2 reads pixel 0.
         if( ix < 0 || ix >= width ) ix = (x + width) % width;
         int rgb = source[ ti + ix ];
         float f = matrix[ radius + col ];           
         a+= f* ((rgb >> 24) & 0xff);
         r+= f* ((rgb >> 16) & 0xff);
         g+= f* ((rgb >> 8) & 0xff);
         b+= f* (rgb & 0xff);
        }           
       // Rounded to nearest; only the upper bound needs clamping because every weight is positive,
       // so no sum is negative.
       int A = (int) ( a + .5f ); A= A > 0xff ? 0xff : A;
       int R = (int) ( r + .5f ); R= R > 0xff ? 0xff : R;
       int G = (int) ( g + .5f ); G= G > 0xff ? 0xff : G;
       int B = (int) ( b + .5f ); B= B > 0xff ? 0xff : B;
       // si starts at y and steps by height, placing pixel (x, y) at row x, column y of a
       // height-wide image.
       target[ si ]= (A << 24) | (R << 16) | (G << 8) | B;
       si += height;
      }
    }
  }     


 static float[] createGaussianKernel( int radius )
   {
     if( radius < 1 ) throw new IllegalArgumentException( "Radius must be >= 1" );
     float[] data= new float[ radius * 2 + 1 ];
     // After the division by total the weights sum to 1, so the sigmaRoot factor cancels out;
     // radius 3 gives sigma 1 and a centre weight of about 0.399.
     float sigma= radius / 3.0f;
     float twoSigmaSquare= 2.0f * sigma * sigma;
     float sigmaRoot= ( float ) Math.sqrt( twoSigmaSquare * Math.PI );

     float total= 0.0f;
     for( int i= -radius; i <= radius; i++ )
      {
        float distance= i * i;
        int index= i + radius;
        data[ index ]= ( float ) Math.exp( -distance / twoSigmaSquare ) / sigmaRoot;
        total+= data[ index ];
      }

     for( int i= 0; i < data.length; i++ )
      data[ i ]/= total;
     return data;
   }
 
}
