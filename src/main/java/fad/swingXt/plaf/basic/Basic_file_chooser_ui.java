package fad.swingXt.plaf.basic;

import fad.swingXt.Swing;
import fad.swingXt.Swing_combobox;
import fad.swingXt.plaf.Swing_laf_addon_registry;

import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * Metal file chooser whose combo boxes are switched to the UI registered for Swing_combobox.
 */
public class Basic_file_chooser_ui extends MetalFileChooserUI {

	/**
	 * Creates a new {@code Basic_file_chooser_ui} instance.
	 * @param filter the file chooser this ui-object is constructed for.
	 */
	public Basic_file_chooser_ui(final JFileChooser filter) {
		super(filter);
	}

	/**
	 * Creates a new ui-instance for the specified {@code component}.
	 * @param component the component to create a new ui-object for. 
	 * @return a new ui-object.
	 */
	public static ComponentUI createUI(JComponent component) {
		return new Basic_file_chooser_ui((JFileChooser) component);
	}
	
	/**
	 * Installs the ui for all combo boxes of the specified fileChooser.
	 * @param fc the filechooser to install the ui for all components for.
	 */
	@Override
	public void installComponents(JFileChooser fc) {
		super.installComponents(fc);
		// Runs after super.installComponents so the combo boxes Metal created already exist. A
		// fresh Swing_combobox serves only as the lookup key, and getUI is called once per combo
		// box.
		for (Iterator iterator = Swing.components_by_class(fc, JComboBox.class).iterator(); iterator.hasNext();) {
			JComboBox c = (JComboBox) iterator.next();
			c.setUI((ComboBoxUI) Swing_laf_addon_registry.getUI(new Swing_combobox()));
		}
	}
}
