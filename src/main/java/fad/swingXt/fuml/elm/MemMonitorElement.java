/*
 * Markup element that yields a new INMemMonitor component; all other behaviour is inherited from
 * Component_node_base.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.INMemMonitor;

import ixrerix.XML_element;

public class MemMonitorElement extends Component_node_base
{
    public MemMonitorElement(XML_element e, Mapper mapper, Processor processor)
    {
        super(e, mapper, processor);
    }

    public Object instantiate()
    {
        return new INMemMonitor();
    }
}
