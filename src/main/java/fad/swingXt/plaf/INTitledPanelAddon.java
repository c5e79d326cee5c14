/*
 * Registers the basic titled panel delegate class name under INTitledPanelUI, after the entries
 * the base class adds.
 */
package fad.swingXt.plaf;

import fad.swingXt.INTitledPanel;

import java.util.Arrays;
import java.util.List;

public class INTitledPanelAddon extends Component_laf_addon_base
{
	
    @Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
	{
		super.add_defaults(addon, defaults);
		
		defaults.addAll(Arrays.asList(
		 
			"INTitledPanelUI", "fad.swingXt.plaf.basic.BasicINTitledPanelUI"
		
		));
	}
	
	@Override
	public String name()
	{
		return INTitledPanel.class.getName();
	}

}
