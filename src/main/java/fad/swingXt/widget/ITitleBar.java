/*
 * Draws a title strip whose controls sit in two flow panels, one packed left and one packed right,
 * held in a GridBagLayout. Controls are routed by an alignment value, recorded in a left or right
 * list in order of addition, and optionally stored under a name in a map. getControl returns a
 * named control only while it is still in one of the lists, and drops stale names. The first paint
 * freezes the bar's minimum and maximum size at its preferred size.
 */
package fad.swingXt.widget;

import fad.swingXt.Swing_panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ITitleBar
        extends JPanel {

    protected JPanel titlePanelLeft;
    protected JPanel titlePanelRight;
    /**
     * Hold each side's controls in insertion order; membership here decides whether a named
     * control counts as present.
     */
    protected ArrayList left,  right;
    /**
     * Maps names to controls; entries are not removed along with their control and are cleaned up
     * lazily by getControl.
     */
    protected Hashtable map;
    /**
     * Set by the first paint call.
     */
    private boolean sizeSet = false;

    public ITitleBar() {
        left = new ArrayList();
        right = new ArrayList();
        map = new Hashtable();
        init();
    }

    /**
     * Builds a bar holding a single bold 18-point label with the given title on the left, plus the
     * icon when it is not null.
     */
    public static ITitleBar getDefaultTitleBar(String title, Icon icon) {
        ITitleBar bar = new ITitleBar();
        JLabel t = new JLabel(title);
        Font f = t.getFont();
        t.setFont(new Font(f.getName(), Font.BOLD, 18));
        t.setForeground(bar.getForeground());
        if (icon != null) {
            t.setIcon(icon);
        }
        bar.add(t, SwingConstants.LEFT);
        return bar;
    }

    protected void init() {
        
        // The preferred height is fixed at 32 pixels, with 3 pixels of empty border above and
        // below.
        this.setPreferredSize(new Dimension(0, 32));
        Border outerBorder = null;
        Border empty = new EmptyBorder(3, 0, 3, 0);
        Border titlePanelBorder = new CompoundBorder(outerBorder, empty);
        this.setBorder(titlePanelBorder);
        // Colors come from the look and feel's control shadow and control highlight; both side
        // panels and every added control copy them.
        this.setBackground((Color) (UIManager.getDefaults().get("controlShadow")));
        this.setForeground((Color) (UIManager.getDefaults().get("controlHighlight")));

                
        //titlePanelLeft
        setLayout(new GridBagLayout());
        titlePanelLeft = new Swing_panel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        titlePanelLeft.setBackground(getBackground());
        titlePanelLeft.setForeground(getForeground());
        GridBagConstraints leftConstraints = makegbc(0, 0, 1, 1);
        leftConstraints.fill = GridBagConstraints.HORIZONTAL;
        leftConstraints.anchor = GridBagConstraints.WEST;
        // Only the left panel has a horizontal weight, so it takes all spare width while the right
        // panel stays at its preferred width at the east edge.
        leftConstraints.weightx = 100.;
        // super.add with constraints goes straight to the GridBagLayout, bypassing the
        // alignment-based add below.
        super.add(titlePanelLeft, leftConstraints);

        //titlePanelRight
        titlePanelRight = new Swing_panel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        titlePanelRight.setBackground(getBackground());
        titlePanelRight.setForeground(getForeground());
        GridBagConstraints rightConstraints = makegbc(1, 0, 1, 1);
        rightConstraints.fill = GridBagConstraints.HORIZONTAL;
        rightConstraints.anchor = GridBagConstraints.EAST;
        super.add(titlePanelRight, rightConstraints);
    }

    // the int is an alignment (SwingConstants.LEFT or right side), not an index
    @Override
    public Component add(Component c, int alignment) {
        // Adds without a name, so the control can be removed but not looked up by getControl.
        return add(c, alignment, null);
    }

    //map these by name as well as order of addition
    public Component add(Component c, int alignment, String name) {
        c.setForeground(getForeground());
        // Any alignment other than SwingConstants.LEFT, including RIGHT or a plain index value,
        // lands on the right side.
        if (alignment == SwingConstants.LEFT) {
            titlePanelLeft.add(c);
            left.add(c);
        } else {
            titlePanelRight.add(c);
            right.add(c);
        }
        if (name != null) {
            // A duplicate name replaces the earlier map entry; the earlier control stays on the
            // bar.
            map.put(name, c);
        }
        return c;
    }

    public void removeControl(Component c) {
        // The left side is searched first; a control found in neither list is ignored.
        int index = left.indexOf(c);
        if (index != -1) {
            titlePanelLeft.remove(c);
            left.remove(index);
        } else {
            index = right.indexOf(c);
            if (index != -1) {
                titlePanelRight.remove(c);
                right.remove(index);
            }
        }
    }

    public Component getControl(String name) {
        Object object = map.get(name);
        if (object != null) {
            // A name whose control was removed through removeControl is deleted from the map here
            // and yields null, as does an unknown name.
            if (left.indexOf(object) != -1) {
                return (Component) object;
            } else if (right.indexOf(object) != -1) {
                return (Component) object;
            } else {// the object was in neither left or right, remove it
                map.remove(name);
            }
        }
        return null;
    }

    protected GridBagConstraints makegbc(int x, int y, int w, int h) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        // All insets and padding are zero, so spacing comes only from the flow panels' 5-pixel
        // horizontal gaps.
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        return gbc;
    }

    // fixes minimum and maximum size to the preferred size on first paint
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // After the first paint the bar reports its preferred size as its minimum and maximum too,
        // so layouts can no longer stretch or shrink it; later paints leave those sizes unchanged.
        if (!sizeSet) {
            super.setMaximumSize(super.getPreferredSize());
            super.setMinimumSize(super.getPreferredSize());
        }
        sizeSet = true;
    }
}
