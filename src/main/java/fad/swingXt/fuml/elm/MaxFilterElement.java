/*
 * Markup element that yields a new MaxFilter; all other behaviour is inherited from Filter_node.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.filter.MaxFilter;

import ixrerix.XML_element;

public class MaxFilterElement extends Filter_node
{
    public MaxFilterElement(XML_element element, Mapper mapper, Processor processor)
    {
        super(element, mapper, processor);
    }

    public Object instantiate()
    {
        return new MaxFilter();
    }
}
