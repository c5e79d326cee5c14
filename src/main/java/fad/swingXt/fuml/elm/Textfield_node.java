/*
 * Creates a Swing_textfield and maps its attributes through TextFieldAttributes connectors. On
 * connection the field is unbound, the base class connects it, and then it is bound again. This
 * order makes the binding pick up any data model applied during connection.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_textfield;
import fad.swingXt.fuml.attr.TextFieldAttributes;

import ixrerix.XML_element;

@SuppressWarnings("unused") public class Textfield_node extends Component_node_base {

	public Textfield_node(XML_element node, Mapper mapper, Processor processor) { super(node, mapper, processor); }

	@Override public Object instantiate() {
		// 10 is only the starting column count; a cols attribute is handled by
		// TextFieldAttributes.columns.
		return new Swing_textfield(10);
	}

	@Override public void init() {
		super.init();

		this.register_connector("onmax", TextFieldAttributes.on_max);
		this.register_connector("cols", TextFieldAttributes.columns);
		this.register_connector("foreground", TextFieldAttributes.foreground);
		this.register_connector("halign", TextFieldAttributes.halignConnector);
		this.register_connector("max", TextFieldAttributes.maxConnector);
		this.register_connector("accept", TextFieldAttributes.accept);
		this.register_connector("placeholder", TextFieldAttributes.placeholder);
		this.register_connector("autosubmitOnChange", TextFieldAttributes.onChangeSubmitConnector);
	}

	@Override protected void on_connected(boolean created) {
		final Swing_textfield field = (Swing_textfield) this.object();
		// Unbinding must happen before super.on_connected, so that the field is not bound while
		// its attributes and model are being reapplied.
		field.unbind();
		super.on_connected(created);

		/**
		 * rebind to reflect change in applied XMLModel
		 */
		field.bind();
	}

	@Override protected boolean use_min_width() {
		return true;
	}

	@Override protected boolean use_min_height() {
		return true;
	}
}
