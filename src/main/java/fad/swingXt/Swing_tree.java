/*
 * A JTree that paints cells through a label renderer controller, uses its own tree UI and a scaled
 * row height, and tracks the mouse over its rows. init wires these together: it wraps the
 * controller in a cell renderer adapter and turns on rollover, which adds a mouse handler and
 * installs a rollover controller; it then sets the UI and the row height. The nested adapter shows
 * the tree to the filter package as a one-column grid whose rows are the visible tree rows. Both
 * the handler and the rollover controller map mouse points to rows through that one adapter. A
 * press beside a row is sent again inside that row's bounds.
 */
package fad.swingXt;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.filter.AbstractRolloverController;
import fad.swingXt.filter.Component_adapter;
import fad.swingXt.filter.Filterline;
import fad.swingXt.filter.RolloverHandler;
import fad.swingXt.node.UI_node;
import fad.swingXt.plaf.basic.TigerTreeUI;
import fad.swingXt.renderer.LabelRendererController;
import fad.swingXt.renderer.RendererController;
import fad.swingXt.renderer.TreeCellRendererAdapter;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Swing_tree extends JTree {

  private RendererController rendererController;

  public Swing_tree() {
    init();
  }

  public Swing_tree(Hashtable<?,?> value) {
    super(value);
    init();
  }

  public Swing_tree(TreeNode root) {
    super( root);
    init();
  }

  public Swing_tree(TreeNode root, boolean asksAllowsChildren) {
    super(root, asksAllowsChildren );
    init();
  }

  public Swing_tree(TreeModel newModel) {
    super( newModel );
    init();
  }

  public Swing_tree(Object[] value) {
    super( value );
    init();
  }

  public Swing_tree(Vector<?> value) {
    super(value);
    init();
  }

  @Override
  public void setRowHeight(int rowHeight) {
    // Every height passed in is treated as unscaled and run through Swing.scale, so a value that
    // is already scaled gets scaled again; init passes 20.
    super.setRowHeight(Swing.scale(rowHeight));
  }

  private void init() {
    setRendererController(new LabelRendererController());
    setRolloverEnabled(true);
    setUI(new TigerTreeUI());
    setRowHeight(20);
  }


  public void setRendererController(RendererController rendererController) {
    this.rendererController = rendererController;
    // The controller is kept for getRendererController, while the tree paints through the adapter
    // wrapped around it.
    setCellRenderer(new TreeCellRendererAdapter(rendererController));
  }

  public RendererController getRendererController() {
    return rendererController;
  }
   private Component_adapter adapter;


  /**
   * Presents the tree in the grid shape Component_adapter expects: one column, rows matching the
   * visible tree rows, and each row's node as the cell value; selection and the check-list manager
   * report nothing.
   */
  private static class TreeAdapter extends Component_adapter {

    private Swing_tree tree;

    public TreeAdapter(Swing_tree tree) {
      super(tree);
      this.tree = tree;
    }

    @Override
    public INCheckListManager getCheckListManager() {
      return null;
    }

    public Swing_tree getTree(){
      return tree;
    }

    public int convertColIndexToModel(int index) {
      return index;
    }

    public Data_model getDataModel() {
      if (getTree() instanceof Data_model ) {
        return (Data_model)getTree();
      } else {
        return null;
      }
    }

    public Filterline getFilters() {
      return getTree().getFilters();
    }

    public int getColumnCount() {
      return 1;
    }

    public String getColumnName(int columnIndex) {
      return "Column_" + columnIndex;
    }

    public int getRowCount() {
      return getTree().getRowCount();
    }

    public Object getValueAt(int row, int column) {
      // The row is a visible row index; the column is ignored because there is only one.
      return getTree().getPathForRow(row).getLastPathComponent();
    }

    public Object getFilterValueAt(int row, int column) {
      return getValueAt(row, column);
    }

    public boolean isSelected() {
      return false;
    }

    public Point locationToCellCoordinates(Point location) {
      int rowIndex = tree.getRowForLocation(location.x, location.y);

      // A point off any node, such as to the right of a row's text, falls back to the nearest row;
      // the closest-row lookup gives -1 only when there are no rows, which yields null. Example:
      // with rows 20 pixels high, a point at y=45 maps to Point(0, 2), x being the column and y
      // the row.
      rowIndex = (rowIndex < 0) ?
          tree.getClosestRowForLocation(location.x, location.y):
          rowIndex;

      if (rowIndex < 0) {
        return null;
      } else {
        return new Point(0, rowIndex);
      }      
    }

    public Class getColumnClass(int columnIndex) {
      return Object.class;
    }

    public Rectangle getCellBounds(int row, int column) {
      return tree.getRowBounds(row);      
    }

    public List<UI_node> getSelectedNodes() {
      return null;
    }

    public void clearSelection() {
     
    }

  }


  /**
   * Created on first use and reused afterwards, so the rollover handler and the rollover
   * controller share one adapter.
   */
  public Component_adapter getComponentAdapter() {
    if ( adapter == null ) {
      adapter = new TreeAdapter(this);
    }

    return adapter;
  }

  public Filterline getFilters() {
    return null;
  }



   private class TreeRolloverController<T extends Swing_tree> extends AbstractRolloverController<T> {


    @Override
    protected void rollover(Point p, Point entered) {
      // Updates the cursor for the entered cell, then repaints the whole tree rather than only the
      // rows involved.
      setRolloverCursor(entered);
      ((Swing_tree)getComponent()).repaint();

    }


     @Override
     protected RendererController getRendererController(Point entered) {
       TreeCellRenderer r = ((Swing_tree)getComponent()).getCellRenderer();
       RendererController rc = null;
       if ( r instanceof RendererController ) {
         rc = (RendererController)r;
       }


       if ( rc != null ) {
         //prime the renderer with the node of the hovered row so the controller reflects its state
         Point cell = Swing_tree.this.getComponentAdapter().locationToCellCoordinates(entered);
         // The row is the y of the adapter's cell coordinates; the node is null when no path
         // exists for that row.
         TreePath path = ((Swing_tree)getComponent()).getPathForRow(cell.y);
         Object value = path != null ? path.getLastPathComponent() : null;
         // The renderer is called with the node marked as unselected, collapsed, non-leaf and
         // unfocused.
         r.getTreeCellRendererComponent((JTree)getComponent(), value, false, false, false, cell.y, false);
       }

       return rc;
     }

   }

  /**
   * Created lazily; setRolloverEnabled installs or releases this same instance.
   */
  protected AbstractRolloverController getRolloverController() {
    if ( rolloverController == null ) {
      rolloverController = new TreeRolloverController();
    }

    return rolloverController;
  }

  private RolloverHandler rolloverHandler;
  protected RolloverHandler createRolloverHandler() {
    return new RolloverHandler(getComponentAdapter()) {

      @Override
      public void mousePressed(MouseEvent e) {
        Swing_tree tree = (Swing_tree)e.getComponent();
        Point p = e.getPoint();

        //if the mouse click happened exactly within the bounds of a node, then we don't need to do any special processing
        int rowIndex = tree.getRowForLocation(p.x, p.y);

        if (rowIndex >= 0) {
          // let the rest of the ui handle it
          return;
        }

        // Reached only when the press hit no node; the closest row is then tested against the
        // press point.
        rowIndex = tree.getClosestRowForLocation(p.x, p.y);

        //we could be near a row, or not
        Rectangle bounds = tree.getRowBounds(rowIndex);

        // A row is kept only if the press is not below its bottom edge and not left of its left
        // edge. Example: bounds x=40, y=20, w=60, h=20 and a press at (150, 30): the bottom, 40,
        // is not above 30, and 40 is not right of 150, so the row is kept.
        if (bounds == null) {
          //we're not near anything so our job is done
          rowIndex = -1;
        } else if (!(bounds.y + bounds.height < p.y || bounds.x > p.x)) {
          //the mouse was beside a node, force a selection for it
        } else {
          rowIndex = -1;
        }


        // For the example above, the press is sent again at x=98 (40+60-2), y=30, just inside the
        // node's right edge, keeping the original id, modifiers, click count and button.
        if (rowIndex < 0) {
          //don't process the event
          return;
        }

        //the press was to the right of the node, pass it on inside the node's bounds
        tree.dispatchEvent(new MouseEvent(
            tree, e.getID(), e.getWhen(), e.getModifiers(),
            bounds.x + bounds.width - 2,
            p.y, e.getClickCount(), e.isPopupTrigger(), e.getButton()));
      }


    };
  }

  private AbstractRolloverController rolloverController;

  private boolean rolloverEnabled;

  public void paint(Graphics g) {
    // Text anti-aliasing is set up on the incoming Graphics before any part of the tree paints.
    Swing.setup_text_anti_aliasing(g);
    super.paint(g);
  }

  private void setRolloverEnabled(boolean rolloverEnabled) {
    // Returning when nothing changes keeps a second enable from adding the mouse handler twice.
    if (rolloverEnabled == isRolloverEnabled()) {
      return;
    }

    this.rolloverEnabled = rolloverEnabled;



    if (rolloverEnabled) {
      rolloverHandler = createRolloverHandler();
      addMouseListener(rolloverHandler);
      addMouseMotionListener(rolloverHandler);
      getRolloverController().install(this);
    } else {
      // Removes the same handler instance that enabling created, then drops the reference.
      removeMouseListener(rolloverHandler);
      removeMouseMotionListener(rolloverHandler);
      rolloverHandler = null;
      getRolloverController().release();
    }
  }

  private boolean isRolloverEnabled() {
    return rolloverEnabled;
  }

  /**
   * Standalone demo: a default-constructed tree, which JTree fills with its sample model, in a
   * scroll pane inside a frame.
   */
  public static void main( String[] args) {
      Swing_frame testFrame = new Swing_frame ("INTree test");
      testFrame.getContentPane().setLayout(new BorderLayout(1, 1));

      Swing_tree tree = new Swing_tree();
      Swing_scroll_pane sp = new Swing_scroll_pane(tree);

      testFrame.getContentPane().add(sp, BorderLayout.CENTER);

      testFrame.setVisible(true);
    }

}
