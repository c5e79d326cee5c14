/*
 * Base for addons: init and uninit each build a fresh key/value array from add_defaults and pass
 * it to the registry, which sets or clears those keys.
 */
package fad.swingXt.plaf;

import java.util.ArrayList;
import java.util.List;

public abstract class Component_laf_addon_base implements Swing_component_laf_addon
{
	
	protected void add_defaults(Swing_laf_addon_registry addon, List<Object> defaults) {
	}
	
	public void init(Swing_laf_addon_registry addon) {
		addon.load_defaults(getDefaults(addon));
	}
	
	public void uninit(Swing_laf_addon_registry addon) {
		addon.unload_defaults(getDefaults(addon));
	}
	
	/**
	 * Built anew on every call, so uninit clears only the keys that add_defaults yields at that
	 * moment.
	 */
	private Object[] getDefaults(Swing_laf_addon_registry addon)
	{
		List<Object> defaults = new ArrayList<Object>();
		add_defaults(addon, defaults);
		return defaults.toArray();
	}
	
}
