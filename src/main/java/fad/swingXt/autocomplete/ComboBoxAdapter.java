package fad.swingXt.autocomplete;

import fad.swingXt.Swing;
import fad.swingXt.Swing_combobox;

/**
 * The auto completion's view of a combo box: its item count, and a refresh that shows the
 * filtered items in the open popup.
 */
@SuppressWarnings("rawtypes")
public class ComboBoxAdapter extends AbstractAutoCompleteAdapter<Swing_combobox> {

	public ComboBoxAdapter(Swing_combobox comboBox) {
		super(comboBox);
	}

	@Override
	public int getItemCount() {
		return getComponent().getItemCount();
	}

	@Override
	public void refresh() {
		Swing_combobox box = getComponent();
		if (box.isPopupVisible()) {
			// the popup takes the new number of rows only when shown again
			box.hidePopup();
			if (box.getItemCount() > 0)
				box.showPopup();
		}
		Swing.revalidate_component(box);
	}
}
