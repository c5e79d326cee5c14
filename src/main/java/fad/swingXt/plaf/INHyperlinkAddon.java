/*
 * Registers the hyperlink delegate class name and a foreground colour decoded from a hex string
 * under Hyperlink keys.
 */
package fad.swingXt.plaf;

import fad.lang.Types;
import fad.swingXt.Swing_hyperlink;

import java.util.Arrays;
import java.util.List;

public class INHyperlinkAddon extends Component_laf_addon_base
{
    @Override
    public String name()
    {
        return Swing_hyperlink.class.getName();
    }
    
    @Override
	protected void add_defaults(Swing_laf_addon_registry pointer, List<Object> defaults)
	{
		super.add_defaults(pointer, defaults);
		
		defaults.addAll(Arrays.asList
		(
			"INHyperlinkUI",			"fad.swingXt.plaf.basic.BasicINHyperlinkUI",
			
			"Hyperlink.foreground", Types.decodeColor("#215973")
		));
	}
	
	/**
	 * Left empty, so uninstalling this addon or switching registries leaves INHyperlinkUI and
	 * Hyperlink.foreground set in UIManager.
	 */
	@Override
	public void uninit(Swing_laf_addon_registry addon)
	{
	}
}
