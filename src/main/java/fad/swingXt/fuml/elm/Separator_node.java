/*
 * Maps a separator element to a JSeparator whose orientation comes from the orientation attribute,
 * decoded by Types.decodeConstant.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;

import javax.swing.JSeparator;

import ixrerix.XML_element;

public class Separator_node
   extends Component_node_base
{
   public Separator_node(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);
   }

   @Override
   public Object instantiate()
   {
      return new JSeparator();
   }

   @Override
   public void init()
   {
      register_connector("orientation", orientationConnector);
   }

   /**
    * The decoded constant must be SwingConstants.HORIZONTAL or VERTICAL; otherwise
    * JSeparator.setOrientation throws IllegalArgumentException.
    */
   private static final Attr_connector orientationConnector = new Attr_connector()
   {
      public void connect(Node node, String attr, String value)
      {
         ((JSeparator)node.object()).setOrientation(Types.decodeConstant(value));
      }
   };
}
