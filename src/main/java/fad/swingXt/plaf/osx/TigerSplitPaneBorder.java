/*
 * A split-pane border that reserves one row at the top and two at the bottom and draws a line in
 * each row; it reports itself as not opaque.
 */
package fad.swingXt.plaf.osx;

import fad.lang.Types;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class TigerSplitPaneBorder implements Border {
    /**
     * One shared Insets instance is returned to every caller.
     */
    private static final Insets INSETS = new Insets(1,0,2,0);
    private static final Color borderTopColor = Types.decodeColor("#414140");
    private static final Color borderBottomColor = Types.decodeColor("#666666");
    private static final Color borderBottomColor2 = Types.decodeColor("#E0E0E0");

    /** {@inheritDoc} */
    @Override public Insets getBorderInsets(final Component c) {
        return INSETS;
    }

    /** {@inheritDoc} */
    @Override public boolean isBorderOpaque() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(borderTopColor);
        g.drawLine(0, 0, width, 0);
        g.setColor(borderBottomColor);
        // The two bottom lines fill the 2-pixel bottom inset: with a height of 100 they land on
        // rows 98 and 99, and the top line on row 0.
        g.drawLine(0, height - 2, width, height - 2);
        g.setColor(borderBottomColor2);
        g.drawLine(0, height - 1, width, height - 1);
    }
}
