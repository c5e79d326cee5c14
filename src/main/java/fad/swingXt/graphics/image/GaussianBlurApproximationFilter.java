/*
 * Approximates a Gaussian blur with three successive box blurs whose widths are derived from the
 * radius. Each box blur is a horizontal pass over rows followed by a vertical pass over columns,
 * ping-ponging between two int arrays. Every pass splits its rows or columns among tasks on the
 * application's global executor plus the calling thread, and waits for all of them before the next
 * pass reads its output.
 */
package fad.swingXt.graphics.image;

import fad.app.impl.Application;
import fad.swingXt.graphics.Graphics;
import fad.util.SystemUtil;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutionException;

public class GaussianBlurApproximationFilter extends AbstractFilter
{
 /**
  * At least two, so every pass submits at least one task besides the part run on the calling
  * thread.
  */
 private static final int NTHREADS= Math.max(SystemUtil.cpu_core_count(), 2);

  public int radius;
  /**
   * sigma, box_n and the box arrays are derived once in the constructor; filter reads only
   * box_size and box_radius, so changing the public radius afterwards has no effect.
   */
  float sigma;
  int box_n;
  int[] box_size, box_radius;

  public GaussianBlurApproximationFilter()
   { this(9); }
  
  
  public GaussianBlurApproximationFilter( int radius )
   {
    if( radius < 3 ) radius = 3;    
    this.radius = radius;
    sigma = ((float)radius) / 3;
    box_n = 3;
         
    // Box width from sqrt(12*sigma^2/box_n + 1), floored and forced odd. Default radius 9: sigma
    // 3, sqrt(37) is about 6.08, floor 6, odd 5, so size_large is 7.
    int size_small = ( int ) Math.floor( Math.sqrt(  ( ( 12 * sigma * sigma ) / box_n ) + 1 ) ); 
    if( size_small % 2 == 0 ) size_small -= 1; // keep 'size_small' odd.

    int size_large = size_small + 2;

    // m is how many boxes take size_small; the rest take size_large. Radius 9: (108 - 75 - 60 - 9)
    // / -24 = 1.5, rounded to 2, giving sizes 5, 5, 7.
    int m = ( int ) Math.round( ( double ) ( ( 12 * sigma * sigma - box_n * size_small * size_small - 4 * box_n * size_small - 3 * box_n ) / ( -4 * size_small - 4 ) ) );

    box_size = new int[ box_n ];
    box_radius = new int[ box_n ];

    for( int i = 0; i < box_n; i++ )
    {
     box_size[ i ] = ( i < m ) ? size_small : size_large;
     // Half-width of each odd box, so size equals 2*radius+1; the minimum radius 3 gives sizes 1,
     // 1, 3 and radii 0, 0, 1.
     box_radius [ i ] = ( box_size[ i ]  - 1 ) / 2;
    }
   }    


  @Override
  public BufferedImage filter( BufferedImage source, BufferedImage target)
   {
    int width = source.getWidth();
    int height = source.getHeight();
 
    if( target == null ) target = createCompatibleDestImage( source, null );

    int[] inPixels = new int[ width * height ];
    int[] outPixels = new int[ width * height ];

    Graphics.getPixels( source, 0, 0, width, height, inPixels );
        
     // x reads inPixels into outPixels and y writes back into inPixels, so after each box the
     // current result sits in inPixels, which is what reaches target.
     for( int i = 0; i < box_n; i++ )
      {
       blur_x_executor( inPixels, outPixels, width, height, box_radius[ i ], box_size[ i ] ) ;
       blur_y_executor( outPixels, inPixels, width, height, box_radius[ i ], box_size[ i ] ) ;
      }

      Graphics.setPixels( target, 0, 0, width, height, inPixels );      

   return target;
  }


  void blur_x_executor( int[] source, int[] destination, int w, int h, int radius, int size )
   {
    CompletionService completion_service = executor_service();     
     
    // The first NTHREADS-1 chunks of h / NTHREADS rows go to tasks and the calling thread takes
    // the rest up to h, including the remainder. Example: h 10, NTHREADS 4 gives tasks for rows
    // 0-2, 2-4, 4-6 and rows 6-10 locally; with h below NTHREADS every task gets an empty range.
    int chunk_h= h / NTHREADS;
    int i= 0;
    for( int ti= 0, ti_end = NTHREADS -1; ti < ti_end; ti++ )
     {
      final int fi0= i;
      final int fi1= i + chunk_h;
      completion_service.submit(  ( ) -> { blur_x( source, destination, w, h, radius, size, fi0, fi1 ); return null; } );
      i+= chunk_h;
     }
    blur_x( source, destination, w, h, radius, size, i, h );
    // Returning only after every task ends matters because the following vertical pass reads this
    // destination as its source.
    await_execution( NTHREADS -1, completion_service );

   }
  
  
  // a completion service of its own for each pass, backed by the application's global executor
  private static CompletionService executor_service()
   { return new ExecutorCompletionService<Void>( Application.global_execution_service( ) ); }
  
  void blur_y_executor( int[] source, int[] destination, int w, int h, int radius, int size )
   {
    CompletionService completion_service= executor_service();
    
    int chunk_w= w / NTHREADS;
    int i= 0;
    for( int ti= 0, ti_end= NTHREADS -1; ti < ti_end; ti++ )
     {
      final int fi0= i;
      final int fi1= i + chunk_w;
      completion_service.submit(  ( ) -> { blur_y( source, destination, w, h, radius, size, fi0, fi1 ); return null; } );
      i+= chunk_w;
     }
    blur_y( source, destination, w, h, radius, size, i, w );
    
    await_execution( NTHREADS -1, completion_service );
   }
 
  
  // waits for all submitted tasks; rethrows the first failure after the rest have finished
  private void await_execution( int tasks_count, CompletionService<Void> completion_service )
   {
    Throwable failure = null;
    for( int taski = 0; taski < tasks_count; )
     {
      try
       {
        // take blocks until any task finishes, in whatever order; a failed task is counted like a
        // finished one, while an interrupt restores the interrupt flag and stops waiting at once.
        completion_service.take().get();
        taski++;
       }
      catch( InterruptedException ie ) { Thread.currentThread().interrupt(); throw new IllegalStateException( ie ); }
      catch( ExecutionException ee ) { if( failure == null ) failure= ee.getCause(); taski++; }
     }
    if( failure != null ) throw new IllegalStateException( failure );
   }

  
  // horizontal box blur of rows i0..i1; edges are extended with the first / last pixel of the row
  void blur_x( int[] source, int[] target, int w, int h, int radius, int size, int i0, int i1 )
   {
    int row= i0 * w;
    for( int y= i0; y < i1; y++ )
     {
      int fv= source[ row ];
      // a0..b0 and al..bl are the channels of the row's first and last pixel, standing in for
      // pixels beyond the left and right edges.
      float a0= (fv >> 24) & 0xff, r0= (fv >> 16) & 0xff, g0= (fv >> 8) & 0xff, b0= (fv ) & 0xff;
      fv= source[ row + w -1 ];
      float al= (fv >> 24) & 0xff, rl= (fv >> 16) & 0xff, gl= (fv >> 8) & 0xff, bl= (fv ) & 0xff;

      int i_tr= row + radius;
      int i_tl= row;
      int i_ti= row;
      // After the first step below adds pixel radius and drops one a0, the sum holds radius copies
      // of the first pixel plus pixels 0..radius, 2*radius+1 values in all.
      float asum = (radius + 1) * a0;
      float rsum = (radius + 1) * r0;
      float gsum = (radius + 1) * g0;
      float bsum = (radius + 1) * b0;
      
       for( int j= 0; j < radius; j++ )
        {
         int p=  source[ row + Math.min( j, w - 1 ) ];
         asum += (p >> 24) & 0xff;
         rsum += ((p >> 16) & 0xff) ;
         gsum += ((p >> 8) & 0xff);
         bsum += (p & 0xff) ;
        }


        for( int j= 0; j <= radius && j < w; j++ )
         {
          int p=  source[ Math.min( i_tr++, row + w - 1 ) ];
          asum += ((p >> 24) & 0xff) - a0;
          rsum += ((p >> 16) & 0xff) - r0;
          gsum += ((p >> 8) & 0xff) - g0;
          bsum += (p & 0xff) - b0;

          // The float sum is cast to int before dividing, so each channel is truncated; a window
          // of size values in 0..255 divided by size stays within 0..255 and cannot spill into a
          // neighbouring channel's bits.
          int a = ( int ) asum / size;
          int r = ( int ) rsum / size;
          int g = ( int ) gsum / size;
          int b = ( int ) bsum / size;

          target[ i_ti ]= a << 24 | r << 16 | g << 8 | b;
          
          i_ti++;
         }

         // The window lies fully inside the row. Rows narrower than 2*radius+1 skip this phase.
         for( int j= radius + 1; j < w - radius; j++ )
          {
           int p=  source[ i_tl++ ];
           int q=  source[ i_tr++ ];
            asum+= ((q >> 24) & 0xff) - ((p >> 24) & 0xff );
            rsum+= ((q >> 16) & 0xff) - ((p >> 16) & 0xff );
            gsum+= ((q >> 8) & 0xff)  - ((p >> 8) & 0xff );
            bsum+= (q & 0xff)         - (p & 0xff);

            int a = (int) asum / size;
            int r = (int) rsum / size;
            int g = (int) gsum / size;
            int b = (int) bsum / size;

            target[ i_ti++ ]= a << 24 | r << 16 | g << 8 | b;
          }
         
         // Right edge phase: pixels leave on the left while copies of the last pixel enter on the
         // right; starting at max(w - radius, radius + 1) keeps narrow rows from rewriting outputs
         // the left edge phase already produced.
         for( int j= Math.max( w - radius, radius + 1 ); j < w; j++ )
          {
           int p=  source[ i_tl++ ];
           asum+=  (al) - ((p >> 24) & 0xff );
           rsum+=  (rl) - ((p >> 16) & 0xff );
           gsum+=  (gl) - ((p >> 8) & 0xff );
           bsum+=  (bl) - (p & 0xff);

           int a = (int) asum / size;
           int r = (int) rsum / size;
           int g = (int) gsum / size;
           int b = (int) bsum / size;
           target[ i_ti++ ]= a << 24 | r << 16 | g << 8 | b;          
          }         

      row+= w;
     }
        
   }
  

   // vertical box blur of columns i0..i1; edges are extended with the first / last pixel of the column
   void blur_y( int[] source, int[] target, int w, int h, int radius, int size, int i0, int i1 )
    {
      // i indexes column x in the first row; each step down the column adds w.
      int i= i0;
      for( int x= i0; x < i1; x++ )
         {
          int fv= source[ i ];
          float a0= (fv >> 24) & 0xff, r0= (fv >> 16) & 0xff, g0= (fv >> 8) & 0xff, b0= (fv ) & 0xff;
          fv= source[ i + w*(h-1) ];
          float al= (fv >> 24) & 0xff, rl= (fv >> 16) & 0xff, gl= (fv >> 8) & 0xff, bl= (fv ) & 0xff;

          int i_tr= i + radius*w;
          int i_tl= i;
          int i_ti= i;
          float asum = (radius + 1) * a0;
          float rsum = (radius + 1) * r0;
          float gsum = (radius + 1) * g0;
          float bsum = (radius + 1) * b0;

          for( int j= 0; j < radius; j++ )
           {
            int p=  source[ i + Math.min( j, h - 1 )*w ];
            asum += (p >> 24) & 0xff;
            rsum += ((p >> 16) & 0xff) ;
            gsum += ((p >> 8) & 0xff);
            bsum += (p & 0xff) ;
           }


           for( int j= 0; j <= radius && j < h; j++ )
            {
             // Indices past the bottom row are clamped to the column's last pixel, so short
             // columns read that pixel instead of running off the array.
             int p =  source[ Math.min( i_tr, i + w*(h-1) ) ];
             asum += ((p >> 24) & 0xff) - a0;
             rsum += ((p >> 16) & 0xff) - r0;
             gsum += ((p >> 8) & 0xff) - g0;
             bsum += (p & 0xff) - b0;

             target[ i_ti ]= (int) asum / size << 24 | (int) rsum / size << 16 | (int) gsum / size << 8 | (int) bsum / size;

             i_tr+= w;
             i_ti+= w;
            }

            // Interior phase: the pixel at i_tl leaves the top of the window and the one at i_tr
            // enters at the bottom; columns shorter than 2*radius+1 skip it.
            for( int j= radius + 1; j < h - radius; j++ )
             {
              int p=  source[ i_tl ];
              int pl= source[ i_tr ];
               asum += ((pl >> 24) & 0xff) - ((p >> 24) & 0xff );
               rsum += ((pl >> 16) & 0xff) - ((p >> 16) & 0xff );
               gsum += ((pl >> 8) & 0xff)  - ((p >> 8) & 0xff );
               bsum += (pl & 0xff)         - (p & 0xff);

               target[ i_ti ]= (int) asum / size << 24 | (int) rsum / size << 16 | (int) gsum / size << 8 | (int) bsum / size;
 
               i_tl += w;
               i_tr += w;
               i_ti += w;
             }
            for( int j= Math.max( h - radius, radius + 1 ); j < h; j++ )
             {
              int p =  source[ i_tl ];
              asum += (al) - ((p >> 24) & 0xff);
              rsum += (rl) - ((p >> 16) & 0xff);
              gsum += (gl) - ((p >> 8) & 0xff);
              bsum += (bl) - (p & 0xff);

              target[ i_ti ]= (int) asum / size << 24 | (int) rsum / size << 16 | (int) gsum / size << 8 | (int) bsum / size;

              i_tl += w;
              i_ti += w;
             }

           i++;
        }
      }
 
 }
