/*
 * Creates a MemoRendererController for a markup element and configures it from attributes once
 * connected. The text can be set twice: instantiate uses Label_node.createText, and on_connected
 * replaces that text when a non-empty text attribute is present. Alignment and foreground are
 * decoded through Types, but only when their attributes are non-empty.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.MemoRendererController;

import fusion.lang.Strings;

import ixrerix.XML_element;

public class MemoRendererElement extends Renderer_node_base
{
    public MemoRendererElement(XML_element element, Mapper mapper, Processor processor)
    {
        super(element, mapper, processor);
    }

    public Object instantiate()
    {
        MemoRendererController renderer = new MemoRendererController();

        String label = Label_node.createText(this);
        if (label != null)
            renderer.setText(label);

        return renderer;
    }

    public void on_connected(boolean initial)
    {
        MemoRendererController renderer = (MemoRendererController) object();

        String text = attr_val("text");
        if (!Strings.isEmpty(text))
            renderer.setText(text);

        String align = attr_val("align");
        if (align.length() > 0)
            renderer.setHorizontalAlignment(Types.decodeConstant(align));

        String foreground = attr_val("foreground");
        if (foreground.length() > 0)
            renderer.setForeground(Types.decodeColor(foreground));
    }
}
