/*
 * Builds a GradientPaintDelegate from the element's attributes. These are the start point (x1,
 * y1), the end point (x2, y2), and the start and end colors.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.decorator.GradientPaintDelegate;

import java.awt.Color;

import ixrerix.XML_element;

public class SimpleGradientElement
   extends Path_painter_node_base
{
   public SimpleGradientElement(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);
   }

   public Object instantiate()
   {
      String val = attr_val("x1");
      // Each empty coordinate stays 0 and each empty color stays white. An element without
      // attributes therefore gives both points at the origin and both colors white.
      float x1 = 0.0f;
      if(val.length() > 0)
         x1 = Types.decodeFloat(val);

      val = attr_val("x2");
      float x2 = 0.0f;
      if(val.length() > 0)
         x2 = Types.decodeFloat(val);

      val = attr_val("y1");
      float y1 = 0.0f;
      if(val.length() > 0)
         y1 = Types.decodeFloat(val);

      val = attr_val("y2");
      float y2 = 0.0f;
      if(val.length() > 0)
         y2 = Types.decodeFloat(val);

      val = attr_val("startColor");
      Color startColor = Color.white;
      if(val.length() > 0)
         startColor = Types.decodeColor(val);

      val = attr_val("endColor");
      Color endColor = Color.white;
      if(val.length() > 0)
         endColor = Types.decodeColor(val);

      // The arguments go in point order, x1, y1, startColor, then x2, y2, endColor, unlike the
      // order in which the attributes are read above.
      return new GradientPaintDelegate<>(x1,y1,startColor,x2,y2,endColor);
   }

   @Override
   public void init()
   {
      super.init();
   }
}
