/*
 * Markup element producing a LabelRendererController that formats values through
 * FormatStringConverter.DATE_TO_NICE_STRING_CONVERTER. If Label_node.createText returns text for
 * the element, that text becomes the renderer's label; a null result leaves it unset.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.renderer.FormatStringConverter;
import fad.swingXt.renderer.LabelRendererController;

import ixrerix.XML_element;

public class NiceDateRendererElement extends Renderer_node_base
{
    public NiceDateRendererElement(XML_element element, Mapper mapper,
            Processor processor)
    {
        super(element, mapper, processor);
    }

    public Object instantiate()
    {
        LabelRendererController rc = new LabelRendererController();
        rc.setStringConverter(FormatStringConverter.DATE_TO_NICE_STRING_CONVERTER);

        String label = Label_node.createText(this);
        if (label != null)
            rc.setText(label);

        return rc;
    }
}
