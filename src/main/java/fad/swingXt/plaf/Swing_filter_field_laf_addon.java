/*
 * Registers the basic filter field delegate's canonical class name under FilterFieldUI, after the
 * entries the base class adds.
 */
package fad.swingXt.plaf;

import fad.swingXt.Swing_filter_field;
import fad.swingXt.plaf.basic.Basic_filter_field_ui;

import java.util.Arrays;
import java.util.List;

public class Swing_filter_field_laf_addon extends Component_laf_addon_base
{

	@Override
	public String name()
	{
		return Swing_filter_field.class.getName();
	}
	
	@Override
	protected void add_defaults(Swing_laf_addon_registry registry, List<Object> defaults)
	{
		super.add_defaults(registry, defaults);
		
    	// The class literal loads the delegate class with this addon, and its name is the value
    	// stored.
    	defaults.addAll(Arrays.asList(
    	 
    		"FilterFieldUI", Basic_filter_field_ui.class.getCanonicalName()
    	
    	));
	}

}
