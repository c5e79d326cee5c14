/*
 * Draws a hollow, bevelled sort-direction triangle in colours derived from the component's
 * background (gray when no component is given), smaller for each higher sort priority.
 */
package fad.swingXt.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

@SuppressWarnings("serial")
public class SortArrowIcon implements Icon, UIResource
{
    private boolean ascending;
    private int     size;    // height == width, triangular icon
    /**
     * Zero for the primary key; each further step scales the triangle by 0.8.
     */
    private int     priority;


    public SortArrowIcon(boolean ascending, int size, int priority)
    {
        this.ascending = ascending;
        this.size = size;
        this.priority = priority;
    }


    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Color color = c == null ? Color.GRAY : c.getBackground();
        // In a compound sort, make each succesive triangle 20%
        // smaller than the previous one.
        int dx = (int) (size / 2 * Math.pow(0.8, priority));
        int dy = !ascending ? dx : -dx;
        // Align icon (roughly) with font baseline.
        y = y + 5 * size / 6 + (!ascending ? -dy : 0);
        int shift = !ascending ? 1 : -1;
        g.translate(x, y);

        // Left diagonal.
        g.setColor(color.darker());
        g.drawLine(dx / 2, dy, 0, 0);
        // Each diagonal is drawn twice, the copy shifted one pixel toward the apex, making it two
        // pixels thick.
        g.drawLine(dx / 2, dy + shift, 0, shift);

        // Right diagonal.
        g.setColor(color.brighter());
        g.drawLine(dx / 2, dy, dx, 0);
        g.drawLine(dx / 2, dy + shift, dx, shift);

        // Horizontal line.
        if (!ascending)
            g.setColor(color.darker().darker());
        else
            g.setColor(color.brighter().brighter());

        g.drawLine(dx, 0, 0, 0);

        // Leaves the Graphics set to the background colour, not the colour it held before, and
        // undoes the translate.
        g.setColor(color);
        g.translate(-x, -y);
    }


    @Override
    public int getIconWidth()
    {
        return size;
    }


    @Override
    public int getIconHeight()
    {
        return size;
    }
}
