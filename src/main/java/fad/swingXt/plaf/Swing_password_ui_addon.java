/*
 * While the VAqua addition setting is enabled, this maps PasswordFieldUI to the VAqua password
 * field delegate; otherwise it adds nothing.
 */
package fad.swingXt.plaf;

import fad.app.Application_settings;
import fad.swingXt.Swing_password_field;

import java.util.Arrays;
import java.util.List;

public class Swing_password_ui_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_password_field.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		// These entries come before the base class's entries, and the base class adds none.
		if (Application_settings.is_laf_osx_vaqua_addition_enabled())
			defaults.addAll(Arrays.asList(
			    	 
	    		"PasswordFieldUI", "org.violetlib.aqua.AquaTextPasswordFieldUI"
	    	
	    	));
		
		super.add_defaults(addon, defaults);
	}
}
