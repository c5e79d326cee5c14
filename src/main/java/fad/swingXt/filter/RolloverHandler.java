/*
 * Records where the mouse is over a cell of the adapter's component by storing a copy of the point
 * as a client property under one of three keys. The rollover key is set on enter and move, and the
 * click or right-click key on release. Leaving the component clears all three, and update clears a
 * key whenever the point falls outside a valid cell.
 */
package fad.swingXt.filter;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class RolloverHandler implements MouseListener, MouseMotionListener
{
   public static final String CLICKED_KEY = "__rollOverClicked__";
   public static final String RIGHT_CLICKED_KEY = "__rollOverRightClicked__";
   public static final String ROLLOVER_KEY = "__rollOver__";

   private Component_adapter  adapter;

   public RolloverHandler (Component_adapter component_adapter)
   {
      this.adapter = component_adapter;
   }

   @Override
   public void mouseClicked ( MouseEvent e )
   {

   }

   public void mouseEntered ( MouseEvent e )
   {
      update( e, ROLLOVER_KEY );
   }

   public void mouseExited ( MouseEvent e )
   {
      update( null, ROLLOVER_KEY );
      update( null, CLICKED_KEY );
      update( null, RIGHT_CLICKED_KEY );
   }

   public void mousePressed ( MouseEvent e )
   {

   }

   public void mouseReleased ( MouseEvent e )
   {
      /*
       * Clicks are reported on release.
       */
      if (e.getModifiers () == MouseEvent.BUTTON3_MASK)
      {
         update (e, RIGHT_CLICKED_KEY);
         update (null, RIGHT_CLICKED_KEY);
      }
      else
      {
         update (e, CLICKED_KEY);
         update (null, CLICKED_KEY);
      }
   }


   public void mouseDragged ( MouseEvent e )
   {

   }

   public void mouseMoved ( MouseEvent e )
   {
      update( e, ROLLOVER_KEY );
   }

   protected void update ( MouseEvent e, String rollOverKey )
   {
      boolean ok = true;
      Point p0 = null;
      if ( e != null )
      {
         p0 = e.getPoint();
         Point p1 = adapter.locationToCellCoordinates( p0 );
         // A negative row coordinate or a point outside the cell's bounds clears the key.
         if ( p1.y < 0 
               || !adapter.getCellBounds( p1.y, p1.x ).contains(
                  e.getPoint() ) )
         {
            ok = false;
         }
         else
         {
            /*
             * the stored point matches this cell: the property is cleared
             */
            Point saved = (Point) adapter.getComponent().getClientProperty( rollOverKey );
            if (saved != null && p1.x == saved.x && p1.y == saved.y)ok = false;
         }
      }
      if (!ok)p0 = null;
      adapter.getComponent().putClientProperty(
            rollOverKey,
            p0 == null ? null : new Point( e.getPoint() ) );
   }
}
