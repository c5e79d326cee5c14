/*
 * Performs no work of its own: instantiate records its own XML node as content, and doExecute
 * returns null for any input.
 */
package fad.xml.iil;

import fad.markup.Mapper;
import fad.markup.Processor;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

public class ByPassElement extends InstructionElement
{
    public ByPassElement(XML_element element, Mapper impl, Processor proc)
    {
        super(element, impl, proc);
    }

    public Object instantiate()
    {
        setContentNode(node());
        return this;
    }

    protected Object doExecute(InstructionElement current_node, Object input, XmlDocument document)
    {
        return null;
    }
}
