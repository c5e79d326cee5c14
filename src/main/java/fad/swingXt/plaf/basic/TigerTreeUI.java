/*
 * Replaces the basic tree look so every row spans the whole tree width: node bounds, row painting
 * and selection fills are all stretched to the tree or viewport width. The expand controls and
 * vertical legs are not painted, and the horizontal-leg hook is reused to fill a selected row's
 * band with the renderer's selection color. A custom mouse listener selects the nearest row on
 * press.
 */
package fad.swingXt.plaf.basic;

import fad.swingXt.renderer.RendererController;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class TigerTreeUI extends BasicTreeUI {

    /**
     * Each node's width runs from its indented x to the viewport's width, or to the tree's width
     * when the tree is not in a viewport. For example, a 300-pixel viewport and a row x of 40 give
     * a width of 260.
     */
    @Override
    protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
        return new NodeDimensionsHandler() {

            @Override
            public Rectangle getNodeDimensions(Object value, int row,
                    int depth, boolean expanded, Rectangle size) {
                Rectangle rect = super.getNodeDimensions(value, row, depth, expanded, size);
                rect.width = ((tree.getParent() instanceof JViewport) ? tree.getParent().getWidth() : tree.getWidth()) -
                        getRowX(row, depth);
                return rect;
            }
        };
    }

    /**
     * The expanded and collapsed icons are loaded relative to this class's package after the basic
     * install. Any failure while loading is caught and printed, so the icons set by the basic
     * install stay in place.
     */
    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        try {
            expandedIcon = new ImageIcon(getClass().getResource("images/expanded.png"));
            collapsedIcon = new ImageIcon(getClass().getResource("images/collapsed.png"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The clip and row bounds are reset to x 0 and the full tree width, so the renderer paints
     * across the whole row and not just the label area.
     */
    @Override
    protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets,
            Rectangle bounds, TreePath path, int row, boolean isExpanded,
            boolean hasBeenExpanded, boolean isLeaf) {
        clipBounds.x = 0;
        clipBounds.width = tree.getWidth();
        bounds.x = 0;
        bounds.width = tree.getWidth();
        super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded,
                hasBeenExpanded, isLeaf);
    }

    /**
     * No leg line is drawn here. A selected row gets a filled band across the full tree width
     * instead. The color comes from the renderer if it is a DefaultTreeCellRenderer or a
     * RendererController, and nothing is filled for any other renderer or for a null color.
     */
    @Override
    protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds,
            Insets insets, Rectangle bounds, TreePath path, int row,
            boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
        if (treeSelectionModel.isPathSelected(path)) {
            Color color = null;
            //check for additional styling
            if (tree.getCellRenderer() instanceof DefaultTreeCellRenderer) {
                color = ((DefaultTreeCellRenderer) tree.getCellRenderer()).getBackgroundSelectionColor();
            }
            else if (tree.getCellRenderer() instanceof RendererController) {
                color = ((RendererController) tree.getCellRenderer()).getSelectionBackground();
            }
            if (color != null) {
                g.setColor(color);
                g.fillRect(0, bounds.y, tree.getWidth(), bounds.height);
            }
        }
    }

    /**
     * Expand and collapse icons are never painted. This listener has no code for toggling
     * expansion.
     */
    @Override
    protected boolean shouldPaintExpandControl(TreePath path, int row,
            boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
        return false;
    }

    /**
     * Left empty so that no vertical connecting lines are drawn.
     */
    @Override
    protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds,
            Insets insets, TreePath path) {
    }

    /**
     * Replaces the basic mouse handling entirely, so only what FittsMouseListener does happens on
     * a click.
     */
    @Override
    protected MouseListener createMouseListener() {
        return new FittsMouseListener();
    }

    @Override
    protected void paintExpandControl(Graphics g, Rectangle clipBounds,
            Insets insets, Rectangle bounds, TreePath path, int row,
            boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
        super.paintExpandControl(g, clipBounds, insets, bounds, path, row,
                isExpanded, hasBeenExpanded, isLeaf);
    }

    protected class FittsMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent event) {
            handleSelection(event);
        }

        /**
         * Selects the node if the event description is appropriate.
         * @param event The MouseEvent
         */
        protected void handleSelection(MouseEvent event) {
            if (tree != null && tree.isEnabled()) {
                // Preconditions for selection.
                if (isEditing(tree) && tree.getInvokesStopCellEditing() && !stopEditing(tree))
                    return;
                // Focus is requested only if the tree allows it. A press that could not stop an
                // active edit has already returned above.
                if (tree.isRequestFocusEnabled())
                    tree.requestFocus();
                // Check if a tree cell was clicked on.
                TreePath path = getClosestPathForLocation(tree, event.getX(), event.getY());
                // The closest path is used, so a press anywhere across the row's height selects
                // it, whatever its x position.
                if (path != null) {
                    // The closest path is still returned for a press below the last row, so
                    // presses past that row's bottom edge are dropped. Only the left button
                    // selects, and only when no edit was started for the path.
                    Rectangle rect = getPathBounds(tree, path);
                    //ignore event if it is lower than the rectangle of the node
                    if (event.getY() > rect.y + rect.height)
                        return;
                    // Left Button / Editing
                    if (SwingUtilities.isLeftMouseButton(event) && 
                            !startEditing(path, event))
                        selectPathForEvent(path, event);
                }
            }
        }

    }
}
