/*
 * Shows a tree of actions that the application's action factory builds from an action-list string,
 * inside a scroll pane fixed at 180 pixels wide. Tree selection is tied to the actions. A node
 * counts as selected only while its action reports itself selected, and selecting a different node
 * fires that action. The view handles two navigation commands that switch a LARGE/SMALL status.
 * saveState writes that status into a memento child keyed by the view id, and restoreState reads
 * it back from the application window's memento. The instance also acts as its own descriptor,
 * creating fresh views that share its action list.
 */
package fad.swingXt.view;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.Application;
import fad.app.impl.view.View_base;
import fad.lang.Types;
import fad.swingXt.Memento;
import fad.swingXt.Swing_dimension;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_scroll_pane;
import fad.swingXt.Swing_tree;
import fad.swingXt.action.ActionFace;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.action.Swing_action_factory;
import fad.swingXt.renderer.ActionRendererController;
import fad.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class ContextView extends View_base implements IViewDescriptor
{
/** id of descriptor, id of view article in perspective */
   public static final String ID_VIEW = "contextView" ;

   /**
    * Passed to the action factory's createActionTree when the tree is first built, and copied into
    * every view made by createView.
    */
   private String actionList ;

   /**
    * Stays null until getTreeView first runs.
    */
   private Swing_tree tree ;

   private JScrollPane treeScrollPane ;

   private enum ViewStatus {LARGE, SMALL} ;

   private ViewStatus viewStatus = ViewStatus.LARGE ;

   /**
    * Static, so one value is shared by every ContextView. saveState sets it and restoreState
    * applies it. The default 1 is the second visible row, because JTree rows count from zero.
    */
   private static int selection = 1 ; // welche Aktion/welches Element ist selektiert

   public ContextView()
   {
   }

   public ContextView(String aActionList)
   {
      actionList = aActionList ;
   }

   public void setActionList(String aActionList)
   {
      actionList = aActionList ;
   }

   public ViewStatus getViewStatus()
   {
      return viewStatus ;
   }

   // ----------------------------------------------------------------------------------------------
   public void saveState(Memento memento)
   {
      super.saveState(memento) ;

      // The superclass has already saved its part, so a null memento only skips this view's own
      // entries.
      if (memento == null) {
         return ;
      }

      // An existing child with this id is reused, so repeated saves overwrite one "view" entry
      // instead of adding duplicates.
      Memento m = memento.getChildById(getId()) ;

      if (m == null){
         m = memento.createChild("view", getId()) ;
      }

      if (this.getViewStatus() == ViewStatus.LARGE){
         m.putString("viewStatus", "large") ;
      }else if (this.getViewStatus() == ViewStatus.SMALL){
         m.putString("viewStatus", "small") ;
      }
      // The lead selection row is -1 when nothing is selected, and that value is what a later
      // restore passes to setSelectionRow.
      selection = tree.getSelectionModel().getLeadSelectionRow() ;
   }

   // ----------------------------------------------------------------------------------------------
   public void restoreState(Memento memento)
   {
      // The memento argument is not read here. The status comes from the application window's
      // memento, which is also what the superclass receives.
      Memento globalMemento = getPage().getApplicationWindow().getMemento();
      Memento m = globalMemento == null ? null : globalMemento.getChildById(getId()) ;
      // Any stored value other than "small", or no stored value at all, restores LARGE.
      if (m != null) setViewStatus("small".equals(m.getString("viewStatus")) ? ViewStatus.SMALL : ViewStatus.LARGE) ;
      // The selection is applied only once the tree exists, that is, after getTreeView has run.
      if (tree != null) tree.setSelectionRow(selection);
      
      super.restoreState(globalMemento) ;
   }

   public void setViewStatus(ViewStatus aViewStatus)
   {
      viewStatus = aViewStatus ;
   }

   @Override
   protected void saveState() {
      // The no-argument save always writes into the application window's memento.
      saveState(getPage().getApplicationWindow().getMemento());
   }
   
   // ----------------------------------------------------------------------------------------------
   public JComponent getTreeView()
   {
      // Built once. Later calls return the same scroll pane, so the setup below runs a single time
      // per view.
      if (treeScrollPane == null){
         Swing_action_factory         factory = Application.getInstance().getActionFactory() ;
         // Also assigns the tree field as a side effect; the steps below depend on it.
         treeScrollPane = new Swing_scroll_pane(tree = factory.createActionTree(actionList)) ;
         // Clears the double-click command, so selection is the only way a node runs its action.
         tree.getComponentAdapter().setDoubleClickActionCommand(null);
         treeScrollPane.setBorder(null) ;
         // Selection follows each action's own selected flag, and selecting a node fires the
         // action.
         tree.setSelectionModel(new ActionSelectionModel(tree)) ;
         tree.setRendererController(new ActionRendererController()) ;
   
         tree.setRootVisible(false) ;
         tree.setLargeModel(true) ;
   
         // Minimum, maximum and preferred size share this width, so layouts cannot widen or narrow
         // the pane. The height is left unbounded.
         int width = 180 ;
         
         treeScrollPane.setMinimumSize(new Swing_dimension(width, Integer.MAX_VALUE)) ;
         treeScrollPane.setMaximumSize(new Swing_dimension(width, Integer.MAX_VALUE)) ;
         treeScrollPane.setPreferredSize(new Swing_dimension(width, Integer.MAX_VALUE)) ;
   
         ((BasicTreeUI)tree.getUI()).setExpandedIcon(null) ;
         ((BasicTreeUI)tree.getUI()).setCollapsedIcon(null) ;
         
         // Only on macOS does the tree get its own background colour.
         if(SystemUtil.is_mac())
            tree.setBackground(Types.decodeColor("#D1D7E2")) ; 
            
   // ------------------------------------------------------------------------------------------
         tree.setShowsRootHandles(false) ;
         // getRowCount is read again on every pass, so children revealed by expanding row 0 become
         // rows 1..n and are expanded in turn. The whole tree ends up open.
         for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i) ;
      }
      
      return treeScrollPane ;
   }

   // ----------------------------------------------------------------------------------------------
   public String getId(){ return ID_VIEW ;}

   // ----------------------------------------------------------------------------------------------
   public String getName(){ return null ;}

   // ----------------------------------------------------------------------------------------------
   public boolean execute(String actionId, Map<Object, Object> parameters)
   {
      // Only the status changes here; nothing is rebuilt or repainted. Any other command returns
      // false so that another handler can take it.
      if ("cmd_navigation_large".equals(actionId)){
         setViewStatus(ViewStatus.LARGE) ;

         return true ;
      } else if ("cmd_navigation_small".equals(actionId)){
         setViewStatus(ViewStatus.SMALL) ;

         return true ;
      }
      return false ;
   }

   // ----------------------------------------------------------------------------------------------
  public boolean hasAction(String command)
  {
    if ("cmd_navigation_large".equals(command)) return true ;
    if ("cmd_navigation_small".equals(command)) return true  ;
    return false ;
  }

   // ----------------------------------------------------------------------------------------------
  public boolean isEnabled(String command)
  {
    // A command is enabled exactly when this view handles it, so both navigation commands are
    // always enabled.
    return hasAction(command) ;
  }

  // --------------------------------------------------------------------------------------------
   protected JComponent create_component()
   {
      Swing_panel              p1 = new Swing_panel(new BorderLayout()) ;

      // BorderLayout's default constraint is CENTER, so the tree pane fills the panel.
      p1.add(getTreeView()) ;

      return p1 ;
   }
   
   // ----------------------------------------------------------------------------------------------
   public IView createView(IApplicationPage aPage)
   {
      // The new view builds its own tree lazily but shares the static selection row with this one.
      ContextView                 view = new ContextView() ;
      
      view.setActionList(actionList) ;
      view.setPage(aPage) ;
      
      return view ;
   }
    
   /**
    * Lets each action's own selected flag decide what the tree shows as selected, and runs an
    * action when its node is chosen.
    */
   private static class ActionSelectionModel extends DefaultTreeSelectionModel
   {
      private final JTree           tree ;
      // ------------------------------------------------------------------------------------------
      public ActionSelectionModel(JTree aTree){ tree = aTree ;}

      // ------------------------------------------------------------------------------------------
      public boolean isPathSelected(TreePath path)
      {
         // Answers from the action's flag and syncs the model to match as a side effect, so
         // painting the tree keeps the selection in step with the actions.
         Object                       lastPath = path.getLastPathComponent() ;

         if (lastPath instanceof DefaultMutableTreeNode){
            lastPath = ((DefaultMutableTreeNode)lastPath).getUserObject() ;
         }

         if (lastPath instanceof Swing_action_base){

            if (((Swing_action_base)lastPath).isSelected()){
               // Calls the superclass directly because this class's addSelectionPath would fire
               // the action again.
               super.addSelectionPath(path) ;
               return true ;
            }else{
               super.removeSelectionPath(path) ;
            }
         }

         // Nodes whose user object is not an action are never reported as selected.
         return false ;
      }

      // ------------------------------------------------------------------------------------------
      public void addSelectionPath(TreePath path)
      {
         // The path is added first, so the action runs against an already-updated selection.
         super.addSelectionPath(path) ;

         Object                       lastPath = path.getLastPathComponent() ;

         if (lastPath instanceof DefaultMutableTreeNode){
            lastPath = ((DefaultMutableTreeNode)lastPath).getUserObject() ;
         }

         if (lastPath instanceof Swing_action_base){
            // The event's source is the tree and its id is 0. Its command is the action's
            // ACTION_COMMAND_KEY value, or null when that value is unset.
            ActionEvent                event = new ActionEvent(tree, 0, (String)((Swing_action_base)lastPath).getValue(Action.ACTION_COMMAND_KEY)) ;

            ((Swing_action_base)lastPath).actionPerformed(event) ;
         }
      }

      // ------------------------------------------------------------------------------------------
      public void setSelectionPath(TreePath path)
      {
         // A plain click (or a key) selects through here, not through addSelectionPath, and runs
         // the action through it (the path, selected already, is not added twice); not for the
         // path selected before, as the tree hands a press beside a node on to that node.
         TreePath                     selected = getSelectionPath() ;

         super.setSelectionPath(path) ;

         // Fires only on a real change. A null path or a reselection of the current path runs
         // nothing.
         if (path != null && !path.equals(selected)){
            addSelectionPath(path) ;
         }
      }
   } ;

   /**
    * Returns no face for any id.
    */
   public ActionFace getFace(String aId)
   {
      return null;
   }
}
