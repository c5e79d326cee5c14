/*
 * Registers the basic switch button delegate class name under SwitchUI, after the entries the base
 * class adds.
 */
package fad.swingXt.plaf;

import fad.swingXt.INSwitch;

import java.util.Arrays;
import java.util.List;

public class SwitchAddon extends Component_laf_addon_base
{
	@Override
    protected void add_defaults(Swing_laf_addon_registry pointer, List<Object> defaults)
	{
		super.add_defaults(pointer, defaults);
		
		// The value is a class name string, so the delegate class is not loaded here.
		defaults.addAll(Arrays.asList
		(
		    "SwitchUI", "fad.swingXt.plaf.basic.BasicINSwitchButtonUI"
		));
	}
	
    @Override
	public String name()
	{
		return INSwitch.class.getName();
	}
}
