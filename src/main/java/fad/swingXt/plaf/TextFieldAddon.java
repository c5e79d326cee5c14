/*
 * Reports Swing_textfield's class name as its name, and adds only the defaults that
 * Component_laf_addon_base.add_defaults supplies.
 */
package fad.swingXt.plaf;

import fad.swingXt.Swing_textfield;

import java.util.List;

public class TextFieldAddon extends Component_laf_addon_base {

 	@Override
	public String name() {
		return Swing_textfield.class.getName();
	}
	
	
	@Override
	protected void add_defaults(final Swing_laf_addon_registry registry,
			final List<Object> defaults) {
		super.add_defaults(registry, defaults);
	}
	
}
