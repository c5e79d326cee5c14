package fad.swingXt;

import java.awt.Rectangle;

/**
 * The <code>Swing_rectangle</code> is a rectangle whose coordinates and size are scaled.
 * 
 * @see Rectangle
 */
public class Swing_rectangle extends Rectangle {
    /**
     * Every argument goes through Swing.scale before it is stored.
     */
    public Swing_rectangle(int x, int y, int width, int height) {
        super(Swing.scale(x),Swing.scale(y),Swing.scale(width),Swing.scale(height));
    }
    
    /**
     * Location stays at 0,0, and only the size is scaled.
     */
    public Swing_rectangle(int width, int height) {
        super(Swing.scale(width),Swing.scale(height));
    }
}
