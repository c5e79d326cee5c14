/*
 * While the VAqua addition setting is enabled, this maps the check box delegate and the combo box
 * popup menu delegate to VAqua classes; otherwise it adds no entries.
 */
package fad.swingXt.plaf;

import fad.app.Application_settings;
import fad.swingXt.Swing_check_box;

import java.util.Arrays;
import java.util.List;

public class Swing_check_box_ui_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_check_box.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		// The combo box addon also writes ComboBoxPopupMenuUI with the same value, so uninit of
		// either addon clears the key for both.
		if (Application_settings.is_laf_osx_vaqua_addition_enabled())
			defaults.addAll(Arrays.asList(
			    	 
	    		"CheckBoxUI", 		"org.violetlib.aqua.AquaButtonCheckBoxUI",

	    		"ComboBoxPopupMenuUI", 		"org.violetlib.aqua.AquaComboBoxPopupMenuUI"
	    	
	    	));
		
		super.add_defaults(addon, defaults);
	}

}
