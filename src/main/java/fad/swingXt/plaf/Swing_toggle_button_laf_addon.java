/*
 * Reports the button class name and contributes no entries, so init and uninit change nothing.
 */
package fad.swingXt.plaf;

import fad.swingXt.Swing_button;

import java.util.List;

public class Swing_toggle_button_laf_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_button.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		super.add_defaults(addon, defaults);
	}
}
