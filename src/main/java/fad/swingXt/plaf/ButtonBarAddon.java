/*
 * Registers the button bar delegate class name and four colours, used for hovered and selected
 * states, under ButtonBar keys after the entries the base class adds.
 */
package fad.swingXt.plaf;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

public class ButtonBarAddon extends Component_laf_addon_base
{
    @Override
    public String name()
    {
        return "ButtonBar";
    }
    
    @Override
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults)
	{
		super.add_defaults(addon, defaults);
		
		// Keys and values alternate, so this list must keep an even length for load_defaults to
		// pair them.
		defaults.addAll(Arrays.asList
		(
			"ButtonBarUI", 						"fad.swingXt.plaf.basic.BasicButtonBarUI",
			"ButtonBar.backgroundOver", 		new Color(224, 232, 246),
			"ButtonBar.borderOver",				new Color(152, 180, 226),			
            "ButtonBar.backgroundSelected",		new Color(193, 210, 238),
            "ButtonBar.borderSelected",			new Color(49, 106, 197)    
		));
	}
}
