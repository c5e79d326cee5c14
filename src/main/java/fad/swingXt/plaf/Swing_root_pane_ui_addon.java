/*
 * Contributes no entries, so init and uninit pass an empty array and leave UIManager unchanged.
 */
package fad.swingXt.plaf;

import fad.swingXt.Swing_root_pane;

import java.util.List;

public class Swing_root_pane_ui_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_root_pane.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		super.add_defaults(addon, defaults);
	}
	
}
