/*
 * Button node that creates a Swing_toggle_button. It adds a pressed attribute on top of the
 * connectors that Button_node's init registers.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.Swing_toggle_button;

import javax.swing.AbstractButton;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class ToggleButtonElement extends Button_node {

	public ToggleButtonElement(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }
	@Override public Object instantiate() {
		return new Swing_toggle_button();
	}

	@Override public void init() {
		super.init();
		this.register_connector("pressed", pressedConnector);
	}

	public final static Attr_connector pressedConnector = new Attr_connector() {

		@Override public void connect(Node node, String attr, String val) {
			final AbstractButton button = (AbstractButton) node.object();
			// Sets the button model's pressed flag from Types.bool of the value; this is the
			// model's pressed state, not its selected state.
			button.getModel().setPressed(Types.bool(val));
		}
	};
}
