/*
 * A split-pane UI with continuous layout, no border around the pane and a 1-pixel
 * TigerSplitPaneDivider. A container listener strips the border from each JComponent added to the
 * pane unless that border is a TigerTitledBorder.
 */
package fad.swingXt.plaf.osx;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class TigerSplitPaneUI extends BasicSplitPaneUI {

    private ContainerListener containerListener;

    public TigerSplitPaneUI() {
    }

    /** Creates a UI for a JComponent */
    public static ComponentUI createUI(final JComponent x) {
        return new TigerSplitPaneUI();
    }

    /** {@inheritDoc} */
    @Override protected void installDefaults() {
        // Assigned before the base defaults are installed, so the base class works with this
        // divider.
        divider = new TigerSplitPaneDivider(this);
        super.installDefaults();
        splitPane.setContinuousLayout(true);
        splitPane.setBorder(new TigerSplitPaneBorder());
        // Together with the previous call, this leaves the pane with no border.
        splitPane.setBorder(null);
        divider.setBorder(new EmptyBorder(0,0,0,0));
        // Kept in a field so that uninstallDefaults removes the same listener instance.
        splitPane.addContainerListener(containerListener = new ContainerListener() {
                /** {@inheritDoc} */
                @Override public void componentAdded(final ContainerEvent e) {
                    if(e.getChild() instanceof JComponent) {
                        final JComponent c = (JComponent) e.getChild();
                        // Only JComponent children are touched, and a TigerTitledBorder is kept;
                        // removing a child does not restore its old border.
                        if(!(c.getBorder() instanceof TigerTitledBorder)){
                            c.setBorder(new EmptyBorder(0,0,0,0));
                        }
                    }
                }

                /** {@inheritDoc} */
                @Override public void componentRemoved(final ContainerEvent e) {
                }
            });
    }

    /** {@inheritDoc} */
    @Override protected void uninstallDefaults() {
        splitPane.removeContainerListener(containerListener);
        super.uninstallDefaults();
    }
}
