package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;

import javax.swing.Box;

import ixrerix.XML_element;

/**
 * Represents a &lt;Filler&gt; node: glue that takes up the free space of its container. Button
 * panels recognise it and add their own filler instead.
 */
public class Filler_node extends Component_node_base {

	public Filler_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}

	@Override
	public Object instantiate() {
		return Box.createGlue();
	}
}
