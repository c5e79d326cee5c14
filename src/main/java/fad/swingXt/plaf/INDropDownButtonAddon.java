/*
 * Registers the basic drop-down button delegate class name under DropDownButtonUI, after the
 * entries the base class adds.
 */
package fad.swingXt.plaf;

import fad.swingXt.INDropDownButton;

import java.util.Arrays;
import java.util.List;

public class INDropDownButtonAddon extends Component_laf_addon_base
{

    @Override
    public String name()
    {
        return INDropDownButton.class.getName();
    }
    
    @Override
    protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) 
    {
    	super.add_defaults(addon, defaults);
    	// A single key/value pair, so the array passed to the registry has length two.
    	defaults.addAll(Arrays.asList(
    	 
    		"DropDownButtonUI", "fad.swingXt.plaf.basic.BasicDropDownButtonUI"
    	
    	));
    }
}
