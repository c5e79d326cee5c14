/*
 * Maps a rectangle element to a Rectangle_painter. Its width and height come from the width and
 * height attributes, which are decoded as ints by the connectors registered in init. The other
 * painter attributes are left to the base class.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.decorator.Rectangle_painter;

import ixrerix.XML_element;

public class Rectangle_node
   extends Path_painter_node_base
{
   public Rectangle_node(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);
   }

   @Override
   public Object instantiate()
   {
      return new Rectangle_painter();
   }

   @Override
   public void init()
   {
      // The base init runs first so its connectors are registered alongside width and height.
      super.init();

      register_connector("width", widthConnector);
      register_connector("height", heightConnector);
   }

   /**
    * The cast holds only when the node's object is a Rectangle_painter, which instantiate
    * guarantees for this element.
    */
   public static final Attr_connector widthConnector = new Attr_connector()
   {
      public void connect(Node node, String attr, String value)
      {
         int w = Types.decodeInt(value);
         ((Rectangle_painter)node.object()).setWidth(w);
      }

   };

   public static final Attr_connector heightConnector = new Attr_connector()
   {
      public void connect(Node node, String attr, String value)
      {
         int h = Types.decodeInt(value);
         ((Rectangle_painter)node.object()).setHeight(h);
      }

   };


}
