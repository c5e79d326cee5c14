/*
 * While the VAqua addition setting is enabled, this maps the combo box to the OSX combo box
 * delegate and the combo popup menu to the VAqua popup delegate; otherwise it adds nothing.
 */
package fad.swingXt.plaf;

import fad.app.Application_settings;
import fad.swingXt.Swing_combobox;
import fad.util.SystemUtil;

import java.util.Arrays;
import java.util.List;

public class Swing_combobox_ui_addon extends Component_laf_addon_base
{
    @Override
    public String name()
    {
        return Swing_combobox.class.getName();
    }
    
	@Override
	protected void add_defaults(Swing_laf_addon_registry reg, List<Object> defaults)
	{
		super.add_defaults(reg, defaults);
		
		if (Application_settings.is_laf_osx_vaqua_addition_enabled())
		{
			// The two addAll calls append two key/value pairs in order, giving a four-element
			// array.
			defaults.addAll(Arrays.asList
			(
				"ComboBoxUI", 		"fad.swingXt.plaf.osx.OSX_combobox_ui"
			));
			defaults.addAll(Arrays.asList
			(
				"ComboBoxPopupMenuUI", 		"org.violetlib.aqua.AquaComboBoxPopupMenuUI"
			));
		}
		
		// Nothing is added for Windows.
		if (SystemUtil.is_windows())
		{
		}
	}
}
