package fad.swingXt.plaf.basic;

import fad.swingXt.plaf.Swing_laf_addon_registry;

/**
 * Default <code>look-and-feel</code> addon registry to be used with
 * <code>{@link LookAndFeel}</code> instances based on the <tt>Basic</tt> look
 * and feel.
 * 
 * @see Swing_laf_addon_registry
 */
@SuppressWarnings("serial")
public class BasicLookAndFeelAddon extends Swing_laf_addon_registry {

	/**
	 * Constructs a new UI-mapping for the default basic lookAndFeel.  
	 */
	public BasicLookAndFeelAddon() {
		// No mappings are added here; everything comes from the registry's constructor.
		super();
	}

}
