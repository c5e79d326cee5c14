/*
 * Extends AWT Insets so that values given to the constructor are scaled through Swing.scale, and
 * adds helpers for working with insets. create converts plain Insets into scaled ones but passes
 * Swing_insets through untouched, so values are not scaled twice. The UIResource variant copies
 * fields that are already scaled. The static remove_from methods shrink a Dimension or Rectangle
 * in place.
 */
package fad.swingXt;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.UIResource;

/**
 * Useful method to work with {@link Insets} values.
 */
public class Swing_insets extends Insets {
  /**
   * Construct value; each given value is scaled.
   */
  public Swing_insets(int top, int left, int bottom, int right) {
    super(
      Swing.scale(top),
      Swing.scale(left),
      Swing.scale(bottom),
      Swing.scale(right)
    );
  }

  public int width() {
    // Total horizontal space the insets take; height() is the vertical counterpart.
    return left + right;
  }

  public int height() {
    return top + bottom;
  }

  public static Swing_insets create(Insets insets) {
    if (insets != null) {
      if (insets instanceof Swing_insets) {
        // Already scaled, so the same object is returned; null input gives null.
        return (Swing_insets) insets;
      }
      else {
        return new Swing_insets(insets.top, insets.left, insets.bottom, insets.right);
      }
    }
    else {
      return null;
    }
  }

  public InInsetsUiResource asUIResource() {
    return new InInsetsUiResource(this);
  }

  public static class InInsetsUiResource extends Swing_insets implements UIResource {
    public InInsetsUiResource(Swing_insets insets) {
      // Zeros pass through the scaling constructor, then the fields are copied directly so the
      // source's scaled values are not scaled again.
      super(0, 0, 0, 0);
      this.top = insets.top;
      this.left = insets.left;
      this.bottom = insets.bottom;
      this.right = insets.right;
    }
  }

  /**
   * Decrease area described by {@code dim} on {@code insets}.
   */
  public static final void remove_from(Dimension dim, Insets insets) {
    if (insets != null) {
      // Mutates dim in place; null insets leave it unchanged.
      dim.width -= (insets.left + insets.right);
      dim.height -= (insets.top + insets.bottom);
    }
  }

  /**
   * Reduce area described by {@code rect} on {@code insets}.
   */
  public static void remove_from(Rectangle rect, Insets insets) {
    if (insets != null) {
      // Example: Rectangle(0, 0, 100, 50) with insets of 5 on every side becomes (5, 5, 90, 40).
      rect.x += insets.left;
      rect.y += insets.top;
      rect.width -= (insets.left + insets.right);
      rect.height -= (insets.top + insets.bottom);
    }
  }
}
