/*
 * Markup element that yields a new MinFilter; all other behaviour is inherited from Filter_node.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.filter.MinFilter;

import ixrerix.XML_element;

public class MinFilterElement extends Filter_node
{
    public MinFilterElement(XML_element element, Mapper mapper, Processor processor)
    {
        super(element, mapper, processor);
    }

    public Object instantiate()
    {
        return new MinFilter();
    }
}
