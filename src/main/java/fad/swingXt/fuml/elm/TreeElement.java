/*
 * Only instantiate is overridden, so attribute and child handling come from Component_node_base.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_tree;

import ixrerix.XML_element;

/**
 * Markup node, which creates a Swing_tree.
 */
@SuppressWarnings("unused")
public class TreeElement extends Component_node_base {
	public TreeElement(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		return new Swing_tree();
	}
}
