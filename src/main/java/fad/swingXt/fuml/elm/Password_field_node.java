/*
 * Markup element for a password field: it creates a Swing_password_field and registers
 * TextFieldAttributes connectors for limits, columns, foreground, alignment, accepted input,
 * placeholder and auto-submit on change.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_password_field;
import fad.swingXt.fuml.attr.TextFieldAttributes;

import ixrerix.XML_element;

public class Password_field_node extends Component_node_base {
	public Password_field_node(XML_element owner, Mapper mapper, Processor builder) {
		super(owner, mapper, builder);
	}
	@Override
	public Object instantiate() {
		return new Swing_password_field();
	}
	@Override
	public void init() {
		super.init();
		register_connector("onmax", TextFieldAttributes.on_max);
		register_connector("cols", TextFieldAttributes.columns);
		register_connector("foreground", TextFieldAttributes.foreground);
		register_connector("halign", TextFieldAttributes.halignConnector);
		register_connector("max", TextFieldAttributes.maxConnector);
		register_connector("accept", TextFieldAttributes.accept);
		register_connector("placeholder", TextFieldAttributes.placeholder);
		register_connector("autosubmitOnChange", TextFieldAttributes.onChangeSubmitConnector);
	}
	@Override
	protected boolean use_min_width() {
		return true;
	}
	@Override
	protected boolean use_min_height() {
		return true;
	}
}
