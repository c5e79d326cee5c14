/*
 * Maps ButtonUI to the VAqua button delegate, but only while the VAqua addition setting is
 * enabled; otherwise it adds no entries.
 */
package fad.swingXt.plaf;

import fad.app.Application_settings;
import fad.swingXt.Swing_button;

import java.util.Arrays;
import java.util.List;

public class Swing_button_laf_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_button.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		// The setting is read on every init and uninit, so if it changes between them, uninit
		// clears a different set of keys than init wrote.
		if (Application_settings.is_laf_osx_vaqua_addition_enabled())
			defaults.addAll(Arrays.asList(
			    	 
	    		"ButtonUI", "org.violetlib.aqua.AquaButtonUI"
	    	
	    	));
		
		super.add_defaults(addon, defaults);
	}

}
