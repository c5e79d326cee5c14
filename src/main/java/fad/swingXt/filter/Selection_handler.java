/*
 * Keeps a model-side copy of a Swing list selection for a view whose rows a filterline can filter
 * and reorder. View selection events are mapped row by row into model indices and into a set of
 * record IDs. When the filters change, restore_selection() clears the view selection and rebuilds
 * it from the model selection, following each ID to its record's current index. lock() and
 * unlock() are counted pairs that detach the view listener, so rows written into the view are not
 * mapped back. The listening flag gates both directions and is first set when setViewSelection()
 * attaches the listener.
 */
package fad.swingXt.filter;

import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_event;
import fad.swingXt.binding.data.Data_model_listener;
import fad.swingXt.binding.data.ID;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * ordnet und mappt selections des Models oder des Views je nach Bedarf zwischen Model und View,
 * sofern diese nicht kongruent sind (wie etwa bei Filtern).
 */
public class Selection_handler implements Data_model_listener {
	
	/**
	 * this is, the view selection which "drives" this selection
	 */
	private ListSelectionModel view_selection;
	
	/**
	 * this is the model selection, which is
	 * a copy of the view selection, mapped towards
	 * the model.
	 */
	private DefaultListSelectionModel model_selection;
	
	/**
	 * When null, rows pass through convert_to_view and convert_to_model unchanged.
	 */
	private Filterline filterline;
	private Filters_listener filters_listener;

	public Selection_handler(Filterline filterline, ListSelectionModel view_selection) {
		this.model_selection = new DefaultListSelectionModel();
		// The filterline is set before the view selection because map_towards_model converts and
		// looks up IDs through it; the restore inside filters() is skipped here since listening is
		// still false.
		filters(filterline);
		setViewSelection(view_selection);
	}

	///////////////
	// FILTERS
	///////////////

	public Filterline filters() {
		return filterline;
	}

	public void filters(Filterline filterline) {
		Filterline old = this.filterline;
		if (old != null) {
			// Uses the field directly, so only a listener created earlier through
			// filters_listener() is unregistered.
			old.unregister_listener(filters_listener);
		}
		this.filterline = filterline;
		if (filterline != null) {
			filterline.register_listener(filters_listener());
			component = filterline.component();
			if (component != null) {
				Data_model datamodel = component.getDataModel();
				if (datamodel != null) {
					datamodel.addDataModelListener(this);
				}
			}
		}
		// Re-projects the kept model selection into the view under the new filterline's row
		// mapping.
		restore_selection();
	}

	///////////////
	// SELECTION
	///////////////

	public DefaultListSelectionModel getModelSelection() {
		return model_selection;
	}

	public void setViewSelection(ListSelectionModel selection) {
		ListSelectionModel old = this.view_selection;
		if (old != null) {
			old.removeListSelectionListener(view_selection_listener);
			// The model copy belongs to the old view, so it is emptied before the new view's
			// selection is mapped in.
			clear_model_selection();
		}
		this.view_selection = selection;
		map_towards_model();
		// The selection must not be null, since the listener is attached to it unconditionally.
		view_selection.addListSelectionListener(getViewSelectionListener());
		set_listening(true);
	}

	public void restore_selection() {
		restore_selection(getModelSelection());
	}

	/**
	 * Blocks re-entry, in particular the restore_selection() call that unlock() makes from inside
	 * a running restore.
	 */
	private boolean restore_selection = false;

	/**
	 * takes over the given model selection and maps it
	 * onto the view selection, including the lead index
	 */
	private void restore_selection(DefaultListSelectionModel model_selection) {
		if (is_listening() && !restore_selection) {
			try {
				restore_selection = true;
				// Locks first, so clearing and re-adding view rows is not mapped back into the
				// model, which would otherwise remove the very selection being restored.
				lock();
				clear_view_selection();
				this.model_selection = model_selection;
				int lead_index = model_selection.getLeadSelectionIndex();
				if (lead_index >= 0) {
					// The lead is converted before any rows are added, and is skipped when no lead
					// (-1) is set.
					lead_index = convert_to_view(lead_index);
				}
				// Besides reading the rows, this drops IDs whose records are gone and re-marks
				// moved records in the model selection.
				int[] idx = selected_rows_for(model_selection);
				for (int i = 0; i < idx.length; i++) {
					int row = convert_to_view(idx[i]);
					view_selection.addSelectionInterval(row, row);
				}
				if (lead_index >= 0) {
					if (view_selection instanceof DefaultListSelectionModel) {
						final DefaultListSelectionModel lsm = (DefaultListSelectionModel)view_selection;
						lsm.moveLeadSelectionIndex(lead_index);
					}
					else {
						// re-adding the index makes it the lead of other selection models
						view_selection.removeSelectionInterval(lead_index, lead_index);
						view_selection.addSelectionInterval(lead_index, lead_index);
					}
				}
			}
			finally {
				// unlock() re-attaches the listener; its own restore is a no-op because the flag
				// is still true, which is why the flag is cleared only afterwards.
				unlock();
				restore_selection = false;
			}
		}
	}
	
	/**
	 * Depth of nested lock() calls; only the call that brings it back to zero re-attaches the
	 * listener.
	 */
	private int lock_count;

	/**
	 * stops listening to the view selection until the matching unlock();
	 * nested calls are counted
	 */
	public void lock() {
		lock_count++;
		// Only the first of nested locks detaches; later ones just count.
		if (is_listening()) {
			view_selection.removeListSelectionListener(view_selection_listener);
			view_selection.setValueIsAdjusting(true);
			set_listening(false);
		}
	}

	public void unlock() {
		lock_count--;
		if (!is_listening() && lock_count == 0) {
			//jetzt erst wird wieder zugehoert
			view_selection.addListSelectionListener(getViewSelectionListener());
			set_listening(true);
			// The listener is back before valueIsAdjusting is reset, so any event that reset fires
			// reaches it, and the reset still runs if the restore throws.
			try {
				restore_selection();
			}
			finally {
				view_selection.setValueIsAdjusting(false);
			}
		}
	}

	protected ListSelectionListener getViewSelectionListener() {
		// One instance is kept so that removeListSelectionListener gets the same object that was
		// added.
		if (view_selection_listener == null) {
			view_selection_listener = create_view_selection_listener();
		}
		return view_selection_listener;
	}

	//////////////////
	// FILTERS LISTENER
	//////////////////

	protected Filters_listener filters_listener() {
		if (filters_listener == null) {
			filters_listener = create_filters_listener();
		}
		return filters_listener;
	}

	protected Filters_listener create_filters_listener() {
		return new Filters_listener() {

			@Override
			public void filters_changed() {
				// Rows may have left or reordered under the new filters, so the view is rebuilt
				// from the model selection.
				restore_selection();
			}

		};
	}

	//////////////////
	// MAP / RESPOND TO VIEW
	//////////////////
	
	private void map_towards_model() {
		// Rebuilds the model copy from scratch: each selected view row is converted and recorded
		// with its ID, then the view lead is carried over if anything is selected.
		clear_model_selection();
		int[] idx = selected_rows_for(view_selection);
		for (int i = 0; i < idx.length; i++) {
			final int model_index = convert_to_model(idx[i]);
			add_model_selection_interval(model_index, model_index);
		}
		if (idx.length > 0) {
			int model_index_lead = convert_to_model(view_selection.getLeadSelectionIndex());
			move_model_lead_selection_index(model_index_lead);
		}
	}

	/**
	 * takes the selected state of each view index in the range
	 * over into the model selection
	 */
	public void view_selection_changed(int first, int last) {
		if (is_listening()) {
			// Every index in the range is re-read, so an event for first 2 and last 5 also
			// re-applies the unchanged states of rows 3 and 4.
			for (int i = first; i <= last; i++) {
				try {
					int row = convert_to_model(i);
					if (view_selection.isSelectedIndex(i)) {
						add_model_selection_interval(row, row);
					}
					else {
						remove_model_selection_interval(row, row);
					}
				}
				catch (IndexOutOfBoundsException e) {
					// indices that can't be mapped are skipped
				}
			}
		}
	}

	//////////////////
	// LISTENER
	//////////////////

	// VIEW SELECTION

	private ListSelectionListener view_selection_listener;

	protected ListSelectionListener create_view_selection_listener() {
        ListSelectionListener listener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are ignored; the changed range arrives once adjusting ends, and
				// a first index of -1 carries no range.
				if (is_listening() && !e.getValueIsAdjusting() && e.getFirstIndex() != -1)
					view_selection_changed(e.getFirstIndex(), e.getLastIndex());
			}
		};
		return listener;
	}

	private boolean listening;
	
	public void set_listening(boolean listening) {
		// Also gates restore_selection() and view_selection_changed(), not only the listener.
		this.listening = listening;
	}
	
	public boolean is_listening() {
		return listening;
	}
	
	//////////////////
	// SELECTION
	//////////////////
	
	public int[] selected_rows_for(ListSelectionModel model) {
		
			int min = model.getMinSelectionIndex();
			int max = model.getMaxSelectionIndex();
			// An empty bit range still yields rows when IDs are kept, because IDs rather than bits
			// locate the records.
			if (min == -1 || max == -1) {
				if (model_selected_ids.size() == 0) {
					return new int[0];
				}
			}
			
			// For min and max both -1 with three IDs, the capacity is -1 - (-1) + 1 + 3 = 4.
			Set<Integer> set = new HashSet<Integer>(max - min + 1 +  model_selected_ids.size());
			// With a filterline the model selection is read through its IDs alone, so selected
			// bits without an ID are not returned.
			if (model != model_selection || filterline == null) {
				// Other selection models, and the model selection without a filterline, are read
				// bit by bit between their min and max.
				for (int i = min; i <= max; i++) {
					if (model.isSelectedIndex(i)) {
						set.add(i);
					}
				}
			}
			
			if (model == model_selection && filterline != null) {
				Iterator<ID> iterator = model_selected_ids.iterator();
				while (iterator.hasNext()) {
					ID id = iterator.next();
					Data_model.Record record = filters().component().getDataModel().getRecord(id);
					if (record != null) {
						int index = record.getIndex();
						if (index >= 0) {
							set.add(index);
							// Marks the record's current index so the bits follow a record that
							// moved.
							model_selection.addSelectionInterval(index, index);
						}
					}
					else {
						// the record no longer exists
						iterator.remove();
					}
					
				}
			}
			
			// The rows come out in HashSet order, not sorted.
			final int[] ret = new int[set.size()];
			Iterator<Integer> iterator = set.iterator();
			int inc = 0;
			while (iterator.hasNext()) {
				ret[inc] = iterator.next();
				inc++;
			}
			return ret;
	}

	private int convert_to_view(int index_model) {
		return filterline != null ? filterline.convertRowIndexToView(index_model) : index_model;
	}

	private int convert_to_model(int index_view) {
		return filterline != null ? filterline.convertRowIndexToModel(index_view) : index_view;
	}

	public void insertIndexInterval(int index0, int index1, boolean before) {
		insert_model_index_interval(index0, index1, before);
	}

	public void removeIndexInterval(int index0, int index1) {
		remove_model_selection_interval(index0, index1);
		// The IDs of the removed rows are dropped first so they are no longer restored, then later
		// model indices shift down by the interval's length.
		model_selection.removeIndexInterval(index0, index1);
	}

	// model index selection
	//

	private final Set<ID> model_selected_ids = new HashSet<ID>();

	private void insert_model_index_interval(int index0, int index1, boolean before) {
		// IDs do not depend on position, so only the index bits need shifting.
		model_selection.insertIndexInterval(index0, index1, before);
	}

	private ID get_id(int row) {
		// Needs a filterline with a component; returns null when there is no data model or no
		// record at that row.
		Data_model dm = filters().component().getDataModel();
		if (dm != null) {
			Data_model.Record record = dm.getRecord(row);
			if (record != null) {
				return record.getId();
			}
		}
		return null;
	}

	private void remove_model_selection_interval(int index0, int index1) {
		ID id = null;
		for (int i = index0; i <= index1; i++) {
			id = get_id(i);
			if (id != null) {
				model_selected_ids.remove(id);
			}
		}
		model_selection.removeSelectionInterval(index0, index1);
	}

	private void set_model_lead_selection_index(int index) {
		model_selection.setLeadSelectionIndex(index);
	}

	private void add_model_selection_interval(int index0, int index1) {
		// A row without a record gets its bit but no ID, so with a filterline it is not restored.
		model_selection.addSelectionInterval(index0, index1);
		ID id = null;
		for (int i = index0; i <= index1; i++) {
			id =  get_id(i);
			if (id != null) {
				model_selected_ids.add(id);
			}
		}
	}

	private void move_model_lead_selection_index(int index) {
		model_selection.moveLeadSelectionIndex(index);
	}

	public void clear_model_selection() {
		model_selected_ids.clear();
		model_selection.clearSelection();
		// Anchor and lead are reset too, so no stale lead is converted on the next restore.
		model_selection.setAnchorSelectionIndex(-1);
		model_selection.setLeadSelectionIndex(-1);
	}

	// view index selection
	//

	public void clear_view_selection() {
		view_selection.clearSelection();
		view_selection.setAnchorSelectionIndex(-1);
		view_selection.setLeadSelectionIndex(-1);
	}
	
	/**
	 * Registered as a data model listener in filters(), but data changes are not handled here;
	 * moved records are followed through their IDs on the next restore.
	 */
	@Override
	public void on_data_model_changed(Data_model_event e) {}

	/**
	 * Only assigned when a non-null filterline is set in filters().
	 */
	private Component_adapter component;
	
}
