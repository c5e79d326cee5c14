/*
 * While the VAqua addition setting is enabled, this maps FormattedTextFieldUI to the VAqua
 * formatted text field delegate; otherwise it adds nothing.
 */
package fad.swingXt.plaf;

import fad.app.Application_settings;
import fad.swingXt.Swing_formatted_text_field;
import fad.util.SystemUtil;

import java.util.Arrays;
import java.util.List;

public class Swing_formatted_text_ui_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_formatted_text_field.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		super.add_defaults(addon, defaults);
		
		// The setting is read on every init and uninit, so if it changes between them, uninit
		// clears a different set of keys than init wrote.
		if (Application_settings.is_laf_osx_vaqua_addition_enabled())
			defaults.addAll(Arrays.asList(
			    	 
	    		"FormattedTextFieldUI", "org.violetlib.aqua.AquaTextFieldFormattedUI" 
	    	
	    	));
		
		if (SystemUtil.is_windows())
		{
		}
	}

}
