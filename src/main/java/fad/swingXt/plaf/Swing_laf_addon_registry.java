/*
 * Holds the active registry and a shared list of component addons, and writes their key/value
 * defaults into UIManager. Loading this class picks a registry class for the platform and installs
 * it. Installing a registry uninitializes the previous one before initializing the new one. Each
 * addon is initialized against whichever registry is current. getUI builds a fresh delegate for a
 * component by calling the static createUI of the class UIManager resolves.
 */
package fad.swingXt.plaf;

import fad.swingXt.plaf.basic.BasicLookAndFeelAddon;
import fad.swingXt.plaf.osx.OSX_laf_addon;
import fad.util.Assert;
import fad.util.SystemUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class Swing_laf_addon_registry
{
	/**
	 * Null until an install succeeds; while it is null, put_addon and remove_addon skip init and
	 * uninit.
	 */
	private static Swing_laf_addon_registry current_map;
	/**
	 * Declared before the static block so the list already exists when that block's install
	 * iterates it.
	 */
	private static final List<Swing_component_laf_addon> addons = new ArrayList<Swing_component_laf_addon>();

	public static String best_laf_addon_classname()
	{
		if (SystemUtil.is_mac())
			return OSX_laf_addon.class.getName();
		else
			return BasicLookAndFeelAddon.class.getName();
	}
	
	/**
	 * Expects alternating keys and values, e.g. {"SwitchUI", name} yields one put. A later
	 * duplicate key overwrites an earlier value, and an odd length throws
	 * ArrayIndexOutOfBoundsException on the final read.
	 */
	public void load_defaults(Object[] defaults) {
		int i = 0;
		int max = defaults.length;
		while (i < max) {
			UIManager.put(defaults[i++], defaults[i++]);
		}
	}

	// defaults holds key/value pairs; only the keys are cleared
	public void unload_defaults(Object[] defaults) {
		int i = 0;
		int max = defaults.length;
		while (i < max) {
			// A null value removes the key from the UIManager defaults, including any value that
			// other code set under it.
			UIManager.put(defaults[i], null);
			i += 2;
		}
	}

	/**
	 * The named class must be a registry class with an accessible no-argument constructor.
	 */
	public static void addon(String name) throws ClassNotFoundException, 
		IllegalAccessException, 
		InstantiationException 
	{
		addon(Class.forName(name));
	}
	
	@SuppressWarnings("unchecked")
	public static void addon(Class claas) throws IllegalAccessException, 
		InstantiationException 
	{
		addon((Swing_laf_addon_registry) claas.newInstance());
	}
	
	public static Swing_laf_addon_registry addon() {
		return current_map;
	}

	static{
		// Runs once at class load. If loading or installing fails, the exception goes to
		// Assert.debug and current_map stays null.
		String addon_classname = best_laf_addon_classname();
		
		try {
			addon(addon_classname);
		} catch (Exception e) {
			Assert.debug(e);
		}
	}
	
	public void initialize() {
		for (Swing_component_laf_addon map : addons) {
			map.init(this);
		}
	}
	
	public void uninitialize() {
		for (Swing_component_laf_addon map : addons) {
			map.uninit(this);
		}
	}
	
	/**
	 * The old registry is uninitialized first, because the reverse order would clear shared keys
	 * right after the new registry set them. current_map is assigned only after initialize
	 * returns.
	 */
	public static void addon(Swing_laf_addon_registry imds) {
		
		if (current_map != null) {
			current_map.uninitialize();
		}
		imds.initialize();
		current_map = imds;
	}
	
	@SuppressWarnings("rawtypes")
	public static ComponentUI getUI(final JComponent c) {
		// UIManager.getUI already builds one delegate; only its class is used here to create the
		// returned instance.
		Class claas = UIManager.getUI(c).getClass();

		Method method = null;
		try {
			method = claas.getMethod("createUI", new Class[] { JComponent.class });
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Class " + claas + " has no method createUI(JComponent)");
		}
		try {
			// The null target works only because createUI is static. Any failure, including one
			// thrown inside createUI, becomes a RuntimeException naming the class.
			return (ComponentUI) method.invoke((java.lang.Object) null, new Object[] { c });
		} catch (Exception e) {
			throw new RuntimeException("Failed to invoke " + claas + "#createUI(JComponent)");
		}
	}
	
	
	
	/**
	 * Adding the same addon twice lists it twice, so each later initialize inits it twice.
	 */
	public static void put_addon(Swing_component_laf_addon addon)
	{
		addons.add(addon);
		if (current_map != null) addon.init(current_map);
	}
	
	public static void remove_addon(Swing_component_laf_addon addon)
	{
		// List.remove drops the first equal entry, but uninit runs against the current registry
		// even if the addon was not listed.
		addons.remove(addon);
		if (current_map != null) addon.uninit(current_map);
	}
}
