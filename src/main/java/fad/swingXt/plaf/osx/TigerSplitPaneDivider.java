/*
 * A divider one pixel thick that paints a single line along its length in a fixed dark color.
 */
package fad.swingXt.plaf.osx;

import fad.lang.Types;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class TigerSplitPaneDivider extends BasicSplitPaneDivider {
    public static final Color DIVIDER_COLOR = Types.decodeColor("#404040");

    public TigerSplitPaneDivider(final BasicSplitPaneUI ui){
        super(ui);
    }

    /** {@inheritDoc} */
    @Override public int getDividerSize(){
        return 1;
    }

    /** {@inheritDoc} */
    @Override public void paint(final Graphics g) {
        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final int h = getHeight();
        final int w = getWidth();

        g2.setColor(DIVIDER_COLOR);

        // A horizontal split places the components side by side, so the divider is a vertical line
        // at x 0 running the full height; otherwise it is a horizontal line at y 0.
        if(orientation == JSplitPane.HORIZONTAL_SPLIT){
            g2.drawLine(0, 0, 0, h);
        } else {
            g2.drawLine(0, 0, w, 0);
        }
        g2.dispose();
    }
}
