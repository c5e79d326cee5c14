/*
 * Paints a small filled triangle pointing in one of the SwingConstants directions, as a Swing icon
 * that is also a UI resource. paintIcon passes the fixed 5-pixel size, the stored direction and
 * the enabled flag to paintTriangle, which picks one of four private painters and then restores
 * the Graphics colour it found. Enabled arrows are dark gray; disabled ones are gray with a white
 * line one pixel down and right along an edge, giving an etched look.
 */
package fad.swingXt.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

@SuppressWarnings("serial")
public class ArrowIcon implements Icon, UIResource, SwingConstants
{
    /**
     * Read on every paint: true gives a dark-gray fill, false gives a gray fill plus the white
     * highlight.
     */
    private boolean enabled;
    /**
     * A SwingConstants value; paintTriangle handles NORTH, SOUTH, EAST, WEST, SOUTH_EAST and
     * NORTH_EAST, and paints nothing for any other value.
     */
    private int     direction;


    public ArrowIcon(int aDirection, boolean isEnabled)
    {
        setDirection(aDirection);
        setEnabled(isEnabled);
    }

    @Override
    public int getIconHeight()
    {
        // paintIcon also uses this as the triangle size, so the arrow geometry follows it.
        return 5;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getDirection()
    {
        return direction;
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
    }

    @Override
    public int getIconWidth()
    {
        return 5;
    }


    @Override
    public void paintIcon(Component component, Graphics g, int x, int y)
    {
        paintTriangle(g, x, y, getIconHeight(), direction, isEnabled());
    }

    private void paintTriangleNorth(Graphics g, int x, int y, int size, boolean isEnabled)
    {
        // Shifts the apex right by (size - 2) / 2; with size 5 that is 1, so the apex sits at
        // (x+1, y) and the base runs from x-3 to x+5 on row y+4, wider than the 5-pixel icon
        // width.
        x += (size - 2) / 2;
        int slantInitx = x;
        int slantInity = y;
        int slantEndx = x - (size - 1);
        int slantEndy = y + (size - 1);
        int baseStartx = x + (size - 1);
        int baseStarty = y + (size - 1);
        Polygon arrow = new Polygon();
        arrow.addPoint(slantInitx, slantInity);
        arrow.addPoint(slantEndx, slantEndy);
        arrow.addPoint(baseStartx, baseStarty);
        if (isEnabled)
        {
            g.setColor(Color.DARK_GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
        } else
        {
            g.setColor(Color.GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
            g.setColor(Color.WHITE);
            // The highlight is the base moved one pixel down and right.
            g.drawLine(slantEndx + 1, slantEndy + 1, baseStartx + 1, baseStarty + 1);
        }
    }

    public void paintTriangle(Graphics g, int x, int y, int size, int direction, boolean isEnabled)
    {
        // Saved so the colour changes made by the painters do not carry over to later drawing on
        // the same Graphics.
        Color oldColor = g.getColor();
        switch (direction)
        {
        case NORTH:
            paintTriangleNorth(g, x, y, size, isEnabled);
            break;
        case SOUTH:
            paintTriangleSouth(g, x, y, size, isEnabled);
            break;
        case EAST:
        // SOUTH_EAST is drawn as an east arrow, and NORTH_EAST below as a west arrow.
        case SOUTH_EAST:
            paintTriangleEast(g, x, y, size, isEnabled);
            break;
        case WEST:
        case NORTH_EAST:
            paintTriangleWest(g, x, y, size, isEnabled);
            break;
        }
        g.setColor(oldColor);
    }

    private void paintTriangleSouth(Graphics g, int x, int y, int size, boolean isEnabled)
    {
        // Same shift as the north arrow, with the apex at the bottom: for size 5, apex (x+1, y+4)
        // and base from x-3 to x+5 on row y.
        x += (size - 2) / 2;
        int slantInitx = x;
        int slantInity = y + (size - 1);
        int slantEndx = x - (size - 1);
        int slantEndy = y;
        int baseStartx = x + (size - 1);
        int baseStarty = slantEndy;
        Polygon arrow = new Polygon();
        arrow.addPoint(slantInitx, slantInity);
        arrow.addPoint(slantEndx, slantEndy);
        arrow.addPoint(baseStartx, baseStarty);
        if (isEnabled)
        {
            g.setColor(Color.DARK_GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
        } else
        {
            g.setColor(Color.GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
            g.setColor(Color.WHITE);
            // Two white lines, the second one pixel lower, run from just right of the apex toward
            // the right end of the base.
            g.drawLine(slantInitx + 1, slantInity, baseStartx, baseStarty + 1);
            g.drawLine(slantInitx + 1, slantInity + 1, baseStartx + 1, baseStarty + 1);
        }
    }

    private void paintTriangleEast(Graphics g, int x, int y, int size, boolean isEnabled)
    {
        // For size 5 the apex is on the right at (x+4, y+1), and the base is column x from y-3 to
        // y+5.
        int slantInitx = x + (size - 1);
        int slantInity = y + (size - 2) / 2;
        int slantEndx = x;
        int slantEndy = slantInity - (size - 1);
        int baseStartx = slantEndx;
        int baseStarty = slantInity + (size - 1);
        Polygon arrow = new Polygon();
        arrow.addPoint(slantInitx, slantInity);
        arrow.addPoint(slantEndx, slantEndy);
        arrow.addPoint(baseStartx, baseStarty);
        if (isEnabled)
        {
            g.setColor(Color.DARK_GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
        } else
        {
            g.setColor(Color.GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
            g.setColor(Color.WHITE);
            // Highlight along the lower slanted edge, with a second copy one pixel lower.
            g.drawLine(baseStartx + 1, baseStarty, slantInitx, slantInity + 1);
            g.drawLine(baseStartx + 1, baseStarty + 1, slantInitx + 1, slantInity + 1);
        }
    }

    private void paintTriangleWest(Graphics g, int x, int y, int size, boolean isEnabled)
    {
        // Mirror of the east arrow: for size 5, apex at (x, y+1) and base on column x+4 from y-3
        // to y+5.
        int slantInitx = x;
        int slantInity = y + (size - 2) / 2;
        int slantEndx = x + (size - 1);
        int slantEndy = slantInity - (size - 1);
        int baseStartx = slantEndx;
        int baseStarty = slantInity + (size - 1);
        Polygon arrow = new Polygon();
        arrow.addPoint(slantInitx, slantInity);
        arrow.addPoint(slantEndx, slantEndy);
        arrow.addPoint(baseStartx, baseStarty);
        if (isEnabled)
        {
            g.setColor(Color.DARK_GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
        } else
        {
            g.setColor(Color.GRAY);
            g.fillPolygon(arrow);
            g.drawPolygon(arrow);
            g.setColor(Color.WHITE);
            g.drawLine(slantEndx + 1, slantEndy + 1, baseStartx + 1, baseStarty + 1);
        }
    }
}
