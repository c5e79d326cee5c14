/*
 * Base for renderer elements whose object is a RendererController. On each connection the
 * controller's tooltip is set from the tooltip attribute. init routes Rectangle and Image children
 * to the controller's painter and an XPathStringConverter child to its string converter. The
 * transparent attribute is routed to the renderer component's transparency or opacity. The painter
 * and converter connectors cast to AbstractRendererController, so they apply only to that kind of
 * controller.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.Painter_support;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.renderer.AbstractRendererController;
import fad.swingXt.renderer.RendererController;
import fad.swingXt.renderer.StringConverter;

import fusion.lang.Strings;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import ixrerix.XML_element;

public abstract class Renderer_node_base
   extends Node_base
{
   public Renderer_node_base(XML_element node, Mapper engine, Processor factory)
   {
      super(node, engine, factory);
   }

   @Override
   protected void on_connected(boolean created)
   {
      super.on_connected(created);

      RendererController rctrl = (RendererController)object();
      String tooltip = node().attr_val("tooltip");

      rctrl.setTooltipText(tooltip);
   }

   @Override
   public void init()
   {
      register_connector(Grammar.Rectangle.tagname(), painterConnector);
      register_connector(Grammar.Image.tagname(), painterConnector);
      register_connector(Grammar.XPathStringConverter.tagname(), converterConnector);

      register_connector("transparent", transparentConnector);
   }

   public static final Connector converterConnector = (node, child) ->
   {
      ((AbstractRendererController)node.object())
               .setStringConverter((StringConverter)child.object());
   };

   public static final Connector painterConnector = (node, child) ->
   {
      ((AbstractRendererController)node.object())
               .setPainter((Paint_delegate_base)child.object());
   };

   /**
    * A numeric value sets transparency, but only on a component that is a Painter_support. Any
    * other value is read as a boolean, and true makes the component non-opaque.
    */
   public static final Attr_connector transparentConnector = (node, attr, value) ->
   {
      JComponent c = ((RendererController)node.object()).getRendererComponent();

      value = value.toLowerCase();

      if(Strings.isNumeric(value))
      {
         if(c instanceof Painter_support)
         {
            Painter_support p = (Painter_support)c;

            float f = Types.decodeNumber(value).floatValue();

            // Values above 1 are read as percentages: 50 becomes 0.5, while 0.5 and 1 stay as
            // given.
            if(f > 1f) {
               f = f / 100f;
            }

            p.setComponentTransparency(f);
         }
      }
      else
      {
         c.setOpaque(!Types.bool(value));

         // A JViewport paints its own background, so the pane alone would not look transparent;
         // its viewport follows the same setting.
         if (c instanceof JScrollPane)
            ((JScrollPane) c).getViewport().setOpaque(!Types.bool(value));
      }
   };

}
