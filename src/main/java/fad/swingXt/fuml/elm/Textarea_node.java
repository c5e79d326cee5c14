/*
 * Creates a Swing_text_area for a text area element, with the element's text content as the
 * initial text. It maps rows, cols, wordWrap and modalInput through TextAreaAttributes connectors.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_text_area;
import fad.swingXt.fuml.attr.TextAreaAttributes;

import ixrerix.XML_element;

public class Textarea_node extends Component_node_base {

	public Textarea_node(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		final Swing_text_area textarea = new Swing_text_area();
		final XML_element node = node();
		// An element without child nodes leaves the area empty.
		if(node.has_child_nodes()) textarea.setText(node.text());
		// Wrapping at word boundaries is preset, but line wrapping starts off.
		textarea.setWrapStyleWord(true);
		textarea.setLineWrap(false);
		return textarea;
	}

	@Override public void init() {
		super.init();
		this.register_connector("rows", TextAreaAttributes.rowsConnector);
		this.register_connector("cols", TextAreaAttributes.columnsConnector);
		this.register_connector("wordWrap", TextAreaAttributes.wordWrapConnector);
		this.register_connector("modalInput", TextAreaAttributes.modalInputConnector);
	}
}
