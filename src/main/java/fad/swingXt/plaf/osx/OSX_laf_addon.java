package fad.swingXt.plaf.osx;

import fad.swingXt.plaf.Swing_laf_addon_registry;

import javax.swing.UIManager;

/**
 * OSX addon to Swing.  Installs the defaults for OSX
 *
 */
public class OSX_laf_addon extends Swing_laf_addon_registry {

    @Override
    public void load_defaults(Object[] defaults) {
        // Defaults are flat key/value pairs. An odd length throws on the last key's missing value.
        int length = defaults.length;
        for (int i = 0; i < length; i += 2) {
            UIManager.put(defaults[i], defaults[i+1]);
        }
    }

}
