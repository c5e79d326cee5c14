/*
 * Markup element for a numeric text field: it creates a Swing_numberfield and, once connected,
 * copies the zero, decimalFormat, forceFormat and float attributes onto it.
 */
package fad.swingXt.fuml.elm;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_numberfield;

import ixrerix.XML_element;

public class Numberfield_node extends Textfield_node {
	public Numberfield_node(XML_element node, Mapper mapper, Processor processor) {
		super(node, mapper, processor);
	}
	@Override
	public Object instantiate() {
		return new Swing_numberfield();
	}
	@Override
	public void on_connected(boolean created) {
		Swing_numberfield t = (Swing_numberfield) object();
		// Unlike the other flags, zero is read with true passed as the second argument to
		// Types.bool.
		t.setZeroEnabled(Types.bool(attr_val("zero"), true));
		t.decimal_format(attr_val("decimalFormat"));
		t.forcingFormat(Types.bool(attr_val("forceFormat")));
		// The float flag can only switch double mode on; a false value leaves the field's existing
		// setting.
		if (Types.bool(attr_val("float")))
			t.setDouble(true);
	}
}
