package fad.swingXt;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

import fad.swingXt.filter.Component_adapter;

/**
 * The check boxes of a table or list that shows its rows as a check list: which model rows are
 * checked, apart from the component's own selection. It is in use only once enabled (a check box
 * renderer enables it); the component is repainted when the checks change.
 */
public class INCheckListManager extends DefaultListSelectionModel {

	private static final long serialVersionUID = 1L;

	private final Component_adapter adapter;
	private boolean enabled = false;

	public INCheckListManager(Component_adapter adapter) {
		this.adapter = adapter;
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				repaint();
		});
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Checks the model row, or takes its check away. */
	public void toggleSelection(int modelRow) {
		if (modelRow < 0)
			return;
		if (isSelectedIndex(modelRow))
			removeSelectionInterval(modelRow, modelRow);
		else if (getSelectionMode() == SINGLE_SELECTION)
			setSelectionInterval(modelRow, modelRow);
		else
			addSelectionInterval(modelRow, modelRow);
	}

	/** The checked model rows in ascending order. */
	public int[] getSelectedRows() {
		return getSelectedIndices();
	}

	/** The rows shown changed: the checks (of model rows) stay, the component shows them again. */
	public void filtersChanged() {
		repaint();
	}

	private void repaint() {
		if (adapter != null && adapter.getComponent() != null)
			adapter.getComponent().repaint();
	}
}
