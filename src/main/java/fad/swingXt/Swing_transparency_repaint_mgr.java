package fad.swingXt;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Repaint manager that redirects dirty regions of components lying inside a
 * translucent Transparency_support ancestor to that ancestor, so only the
 * changed region of the ancestor is repainted.
 */

public class Swing_transparency_repaint_mgr extends Swing_repaint_mgr_base {

  /**
   * Creates a new instance of Swing_transparency_repaint_mgr
   */
  public Swing_transparency_repaint_mgr(RepaintManager previous) {
    super(previous);
  }

  /**
   * A change inside a translucent ancestor is redrawn through that ancestor. The point is moved
   * into its coordinates; width and height are unchanged.
   */
  public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
    Transparency_support ts = (Transparency_support) SwingUtilities.getAncestorOfClass(Transparency_support.class, c);
    if (ts != null && ts.getAlpha() < 1.0f) {
      Point p = SwingUtilities.convertPoint(c, x, y, (JComponent) ts);
      // Goes back through this method, so a translucent ancestor further up receives the region in
      // turn.
      addDirtyRegion((JComponent)ts, p.x, p.y, w, h);
    } else {
      super.addDirtyRegion(c, x, y, w, h);
    }

  }

}
