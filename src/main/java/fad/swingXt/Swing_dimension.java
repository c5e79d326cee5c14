/*
 * Dimension whose width and height go through Swing.scale when built from unscaled values, so it
 * can be passed wherever a size is set. create scales a plain Dimension but returns an existing
 * Swing_dimension unchanged, and the UI-resource subclass copies values that are already scaled.
 */
package fad.swingXt;

import java.awt.Dimension;

import javax.swing.plaf.UIResource;

/**
 * 
 *作为JComponent的setPreferredSize()等方法的参数，也能适应scale-mode。
 * 
 */
public class Swing_dimension extends Dimension{
    /**
     * @see #Swing_dimension(int,int,boolean)
     */
    public Swing_dimension(int width, int height) {
        this(width,height,true);
    }

    /**
     * @param scaled true表示width、height是scale之前的值，使用Swing.scale()计算而言；否则，width、height是计算好的值否决定size。
     */
    public Swing_dimension(int width, int height,boolean scaled) {
        super(scale(width,scaled), scale(height,scaled));
    }
    
    static int scale(int value,boolean scaled){
        // With scaled false the value is kept unchanged.
        return scaled?Swing.scale(value):value;
    }
    
    public static Swing_dimension create(Dimension d){
        // An existing Swing_dimension is already scaled and is returned as it is; a plain
        // Dimension counts as unscaled, so create(new Dimension(100, 50)) passes both 100 and 50
        // through Swing.scale.
        if(d instanceof Swing_dimension)
            return (Swing_dimension)d;
        else
            return new Swing_dimension(d.width,d.height);
    }
    
    /**
     * 按照{@link UIResource}的约定进行包装。
     */
    public Swing_dimension_ui_resource asUIResource(){
        return new Swing_dimension_ui_resource(this);
    }
    
    public void width(int width){
        // The setters scale their argument, so reading width back gives the scaled value.
        this.width=Swing.scale(width);
    }
    
    public void height(int height){
        this.height=Swing.scale(height);
    }

    /** 
     * 按照JavaSE的约定，UIResource代表可以被L&F替换的值。
     * @see UIResource
     */
    public static class Swing_dimension_ui_resource extends Swing_dimension implements UIResource{

        public Swing_dimension_ui_resource(Swing_dimension swing_dimension) {
            // super(0, 0) only scales zeros; the fields copied next are already scaled and are not
            // scaled again.
            super(0, 0);
            this.width=swing_dimension.width;
            this.height=swing_dimension.height;
        }
        
    }
}
