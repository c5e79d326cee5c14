/*
 * Maps a scroll box element to a borderless Swing_scroll_pane. The horizontal and vertical
 * attributes are handled by ScrollBoxAttributes connectors. A component connector places each
 * child by its position among its siblings in the markup: the first of several becomes the column
 * header, and any other becomes the viewport's view.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_scroll_pane;
import fad.swingXt.fuml.attr.ScrollBoxAttributes;

import java.awt.Component;
import java.util.List;

import javax.swing.JScrollPane;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Scrollbox_node
   extends Container_node_base
{
   public Scrollbox_node(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);
   }

   @Override
   public Object instantiate()
   {
      Swing_scroll_pane p = new Swing_scroll_pane();

      p.setBorder(null);

      return p;
   }

   @Override
   public void init()
   {
      super.init();

      register_connector("horizontal", ScrollBoxAttributes.horizontalConnector);
      register_connector("vertical", ScrollBoxAttributes.verticalConnector);
   }

   @Override
   protected Component_connector component_connector()
   {
      return (Component_connector)componentConnector;
   }

   private static final Connector componentConnector = new Component_connector()
   {
      @Override
      public void _connect(Node node, Node child)
      {
         XML_node c_node = child.node();
         XML_element p_node = (XML_element)c_node.parent();
         List children = p_node.child_nodes();
         int sz = children.size();
         int i = 0;

         // Finds the child's index by identity with isSame. If it is not found, i ends at sz and
         // the child goes to the viewport.
         while( i < sz && !(((XML_node)children.get(i)).isSame(c_node)) ){
            i++;
         }

         JScrollPane scroll = (JScrollPane)node.object();
         Component insert = (Component)child.object();
         // Example: with children header and table, index 0 of 2 becomes the column header. A lone
         // child at index 0 of 1 becomes the view. With three children, the second and third each
         // set the view, and the last one connected stays.
         if(i==0 && sz>1){ //column header
            scroll.setColumnHeaderView(insert);
         } else {
            // Calling setView only when the view differs avoids replacing the same component again
            // on a later connection.
            if(scroll.getViewport().getView() != insert)
               scroll.getViewport().setView(insert);
         }
      }
   };

}
