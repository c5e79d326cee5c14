/*
 * A titled border that applies the shared text anti-aliasing setup to the graphics before it
 * paints. Each constructor only passes its arguments on to the matching TitledBorder constructor,
 * so the layout and title rules are those of TitledBorder.
 */
package fad.swingXt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class Swing_titled_border extends TitledBorder{

    public Swing_titled_border(String title) {
        super(title);
    }

    public Swing_titled_border(Border border) {
        super(border);
    }

    public Swing_titled_border(Border border, String title) {
        super(border, title);
    }

    public Swing_titled_border(Border border, String title, int titleJustification, int titlePosition) {
        super(border, title, titleJustification, titlePosition);
    }

    public Swing_titled_border(Border border, String title, int titleJustification, int titlePosition, Font titleFont) {
        super(border, title, titleJustification, titlePosition, titleFont);
    }

    public Swing_titled_border(Border border, String title, int titleJustification, int titlePosition, Font titleFont, Color titleColor) {
        super(border, title, titleJustification, titlePosition, titleFont, titleColor);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Swing.setup_text_anti_aliasing(g);
        super.paintBorder(c, g, x, y, width, height);
    }

}
