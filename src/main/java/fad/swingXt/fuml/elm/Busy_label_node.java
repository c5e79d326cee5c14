/*
 * Maps a busy-label element onto a Swing_busy_label. The caption attribute is read once when the
 * label is created. The task, text_visible and position attributes are each forwarded to the label
 * by a stateless static connector registered in init.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_busy_label;

import fusion.lang.Objects;

import ixrerix.XML_element;

public class Busy_label_node extends Label_node {
	public Busy_label_node(XML_element node, Mapper map, Processor prc) {
		super(node, map, prc);
	}

	public Object instantiate() {
		String caption = attr_val("caption");
		return new Swing_busy_label(caption);
	}

	public void init() {
		super.init();
		register_connector("task", taskConnector);
		register_connector("text_visible", visibleConnector);
		register_connector("position", positionConnector);
	}

	public final static Attr_connector visibleConnector = (node, a_name, a_value) -> {
		Swing_busy_label bl = (Swing_busy_label) Objects.cast(node.object());
		// The attribute string is parsed to a boolean with Types.bool before it is applied.
		bl.text_visible(Types.bool(a_value));
	};

	public final static Attr_connector taskConnector = (node, a_name, a_value) -> {
		Swing_busy_label bl = (Swing_busy_label) Objects.cast(node.object());
		// The raw attribute value is handed to connectToTask unchanged.
		bl.connectToTask(a_value);
	};

	public final static Attr_connector positionConnector = (node, a_name, a_value) -> {
		Swing_busy_label bl = (Swing_busy_label) Objects.cast(node.object());
		bl.position(a_value);
	};
}
