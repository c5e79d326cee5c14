/*
 * Acts both as a view and as its own descriptor. createView attaches the page to this same
 * instance and returns it, so one object serves every page that asks. Its component is an empty
 * Swing_tree in a plain JScrollPane, built on the first request and reused after that. It always
 * reports itself ready and gives no face for any name.
 */
package fad.swingXt.view;

import fad.app.IApplicationPage;
import fad.app.IView;
import fad.app.IViewDescriptor;
import fad.app.impl.view.View_base;
import fad.swingXt.Swing_tree;
import fad.swingXt.action.ActionFace;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class NavigationView extends View_base implements IViewDescriptor{

   private String actionList ;

   private Swing_tree tree ;

   private JScrollPane scrollPane ;

   public static final String ID_VIEW = "navigationView" ;

   // ----------------------------------------------------------------------------------------------
   public String getId(){ return ID_VIEW ;}

   // ----------------------------------------------------------------------------------------------
   public String getName(){ return null ;}
   
   public void setActionList(String aActionList) {
      actionList = aActionList ;   
   }

   @Override
   public boolean is_ready() {
      return true;
   }

   @Override
   public IViewDescriptor name(String aActionList) {
      // Delegates naming to the descriptor returned by getDescriptor rather than handling it here.
      return getDescriptor().name(aActionList);
   }
   @Override
   public JComponent create_component() {
      // Lazy. Repeated calls hand back the same scroll pane and tree.
      if(scrollPane == null) {
         tree = new Swing_tree() ;
         scrollPane = new JScrollPane(tree);
      }
      return scrollPane ;
   }
   
   @Override
   public IView createView(IApplicationPage page) {
      // Returns this instance, not a copy, so a later page replaces the earlier one.
      setPage(page) ;
      return this ;
   }

   public ActionFace getFace(String name) {
      return null;
   }


}
