/*
 * Adapts a renderer controller to a combo box's list cell renderer. Each call copies the list's
 * selection colors, installs the cell context on the controller through the combo box's component
 * adapter, and picks the visible or invisible renderer component. The component is then adjusted
 * for the default Windows look and feel before it is returned.
 */
package fad.swingXt.renderer;

import fad.swingXt.Swing_combobox;
import fad.swingXt.filter.Component_adapter;
import fad.util.SystemUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;

public class ComboBoxRendererAdapter extends ListRendererAdapter {

	private Swing_combobox comboBox;

	public ComboBoxRendererAdapter(RendererController controller,
			Swing_combobox cb) {
		super(controller);
		comboBox = cb;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		Component_adapter adapter = comboBox.getComponentAdapter();
		// The selection colors are copied only when a list is passed; with a null list the
		// controller keeps the colors it had.
		if (list != null) {
			controller.setSelectionBackground(list.getSelectionBackground());
			controller.setSelectionForeground(list.getSelectionForeground());
		}
		// The column is always 0, because a combo box list has a single column.
		controller.installContext(adapter, comboBox, value, index, 0,
				isSelected, cellHasFocus, true, true);
		JComponent co = isVisible() ? getRendererComponent()
				: getInvisibleRendererComponent();

		makeCompatibleForWindowsLAF(comboBox, co, list, value, index,
				isSelected, cellHasFocus);
		return co;
	}

	public static void makeCompatibleForWindowsLAF(Swing_combobox comboBox,
			Component c, JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (SystemUtil.isDefaultWindowsLookAndFeel()) {

			// A background counts as custom when it differs from the look and feel's
			// "ComboBox.background" color.
			boolean isCustomBackgroundColor = !(comboBox.getBackground()
					.equals(UIManager.getColor("ComboBox.background")));
			// Make non JLabel-components really opaque
			if (c instanceof JComponent) {
				((JComponent) c).setOpaque(index != -1
						|| isCustomBackgroundColor
						|| isSelected && SystemUtil.isClassicWindowsTheme());
			}
			// Unselected cells take the combo box's custom background, while selected ones keep
			// the selection color.
			if (isCustomBackgroundColor && !isSelected) {
				c.setBackground(comboBox.getBackground());
			}
		}
	} 

}
