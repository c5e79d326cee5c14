/*
 * Creates a check-box selection renderer for a markup element and wires two attributes to it. text
 * sets the caption and selection sets the list selection mode. instantiate applies any initial
 * text from Label_node.createText. Both connectors cast the node's object to that renderer.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.renderer.CheckBoxSelectionRendererController;

import javax.swing.ListSelectionModel;

import ixrerix.XML_element;

public class CheckBoxSelectionRendererElement extends Renderer_node_base {
	
	public CheckBoxSelectionRendererElement(XML_element element, Mapper mapper,
			Processor processor) {
		super(element, mapper, processor);
	}

	public Object instantiate() {
		CheckBoxSelectionRendererController renderer = new CheckBoxSelectionRendererController();
		String text = Label_node.createText(this);	
		// When createText returns null, setText is not called.
		if(text != null) {
			renderer.setText(text);
		}
		
		return renderer;
	}
	
	public void init() {
		register_connector("selection", selectionConnector);
		register_connector("text", textConnector);
	}
	
	public static final Attr_connector textConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			CheckBoxSelectionRendererController renderer = (CheckBoxSelectionRendererController)node.object();
			renderer.setText(value);
		}
	};
	
	public static final Attr_connector selectionConnector = new Attr_connector() {
		public void connect(Node node, String name, String value) {
			CheckBoxSelectionRendererController renderer = (CheckBoxSelectionRendererController)node.object();
			// Only "single" and "multiple", in any case, change the mode; any other value leaves
			// the current mode in place.
			if("single".equalsIgnoreCase(value)) {
				renderer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			}
			if("multiple".equalsIgnoreCase(value)) {
				renderer.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			}

		}
	};

}
