/*
 * Contributes no entries under either setting, so init and uninit pass an empty array.
 */
package fad.swingXt.plaf;

import fad.app.Application_settings;
import fad.swingXt.Swing_file_chooser;

import java.util.List;

public class Swing_file_chooser_ui_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_file_chooser.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		if (Application_settings.is_laf_osx_vaqua_addition_enabled())
			;
		super.add_defaults(addon, defaults);
	}
}
