/*
 * Markup element for a MultilineRendererController. Once connected, a non-empty text attribute
 * sets the renderer's text, and an empty one leaves the text unchanged.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.MultilineRendererController;

import ixrerix.XML_element;

public class MultilineRendererElement extends Renderer_node_base
{
    public MultilineRendererElement(XML_element element, Mapper mapper, Processor processor)
    {
        super(element, mapper, processor);
    }

    public Object instantiate()
    {
        return new MultilineRendererController();
    }

    public void on_connected(boolean initial)
    {
        MultilineRendererController renderer = (MultilineRendererController) object();

        String text = attr_val("text");
        if (text.length() > 0)
            renderer.setText(text);
    }
}
