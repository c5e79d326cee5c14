/*
 * Path painter node whose object is a TextPaintDelegate. The text attribute reaches the delegate
 * through textConnector, which init registers after the base connectors.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.decorator.TextPaintDelegate;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class Text_node extends Path_painter_node_base {

	public Text_node(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@SuppressWarnings("rawtypes")
	@Override public Object instantiate() {
		return new TextPaintDelegate();
	}

	@Override public void init() {
		super.init();
		this.register_connector("text", textConnector);
	}

	/**
	 * Receives the raw attribute value, and its cast works only on nodes whose object is a
	 * TextPaintDelegate.
	 */
	@SuppressWarnings("rawtypes") public final static Attr_connector textConnector = (node, attr, val) -> ((TextPaintDelegate) node.object()).setText(val);
}
