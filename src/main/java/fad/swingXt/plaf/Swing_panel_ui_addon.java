/*
 * Contributes no entries and reports its own class name, so init and uninit pass an empty array.
 */
package fad.swingXt.plaf;

import java.util.List;

public class Swing_panel_ui_addon extends Component_laf_addon_base
{
    @Override
    public String name()
    {
        return Swing_panel_ui_addon.class.getName();
    }
    
	@Override
	protected void add_defaults(Swing_laf_addon_registry reg, List<Object> defaults)
	{
		super.add_defaults(reg, defaults);
	}
}
