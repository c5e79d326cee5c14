/*
 * Reports the text field class name and contributes no entries, so init and uninit change nothing.
 */
package fad.swingXt.plaf;

import fad.swingXt.Swing_textfield;

import java.util.List;

public class Swing_scroll_pane_ui_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_textfield.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		super.add_defaults(addon, defaults);
	}
	
}
