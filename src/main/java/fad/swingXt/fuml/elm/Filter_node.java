package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Node_base;
import fad.markup.Processor;
import fad.swingXt.filter.StandardFilter;
import fad.swingXt.fuml.attr.FilterAttributes;

import ixrerix.XML_element;

/**
 * Represents a &lt;Filter&gt; node: a table filter on the field of its field attribute. The plain
 * element builds a StandardFilter, whose op attribute (ge, le, eq, ne, sw) compares the field
 * with the comma separated values of its value attribute; subclasses build other filters.
 */
public class Filter_node extends Node_base {

	public Filter_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}

	@Override
	public Object instantiate() {
		return new StandardFilter();
	}

	@Override
	public void init() {
		register_connector("field", FilterAttributes.fieldConnector);
		register_connector("op", FilterAttributes.predicateConnector);
	}
}
