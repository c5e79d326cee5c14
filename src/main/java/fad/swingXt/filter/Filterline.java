package fad.swingXt.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The line of filters between a component's model and its view. Each filter reads the rows the
 * filter before it lets through (the first reads the component's model rows) and the sorter, if
 * there is one, orders what the last filter gives. Row indices convert through the whole line in
 * both directions. Listeners hear when the output changed.
 */
public class Filterline {

	private final List<Filter> filters = new ArrayList<>();
	private Sorter sorter;
	private Component_adapter component;
	private final List<Filters_listener> listeners = new CopyOnWriteArrayList<>();

	public Filterline() {
		this(new Filter[0]);
	}

	/** The filters in the order they apply; null entries are left out. */
	public Filterline(Filter... filters) {
		if (filters != null)
			for (Filter f : filters)
				if (f != null)
					this.filters.add(f);
		reorder();
	}

	/** The filters and the sorter, in the order they apply. */
	private List<Filter> line() {
		List<Filter> all = new ArrayList<>(filters);
		if (sorter != null)
			all.add(sorter);
		return all;
	}

	private void reorder() {
		List<Filter> all = line();
		for (int i = 0; i < all.size(); i++)
			all.get(i).setFilterline(this, i);
	}

	// ------------------------------------------------------------------ component

	/** Binds the line to the component whose model rows it filters, and filters them. */
	public void setComponent(Component_adapter component) {
		this.component = component;
		if (component != null)
			for (Filter f : line())
				f.setComponentAdapter(component);
		flush();
	}

	public Component_adapter component() {
		return component;
	}

	/** The number of model rows the line starts from. */
	public int getInputSize() {
		return component == null ? 0 : component.getRowCount();
	}

	/** The model value the line starts from. */
	public Object getValueAt(int row, int column) {
		return component == null ? null : component.getFilterValueAt(row, column);
	}

	// ------------------------------------------------------------------ filters

	public Sorter getSorter() {
		return sorter;
	}

	/** Puts the sorter at the end of the line (null takes the sorting away) and filters again. */
	public void setSorter(Sorter sorter) {
		if (this.sorter == sorter)
			return;
		this.sorter = sorter;
		if (sorter != null && component != null)
			sorter.setComponentAdapter(component);
		reorder();
		flush();
	}

	public boolean contains(Filter filter) {
		return filter != null && (filter == sorter || filters.contains(filter));
	}

	/** True when the line holds all of the filters. */
	public boolean contains(Filter... filter) {
		for (Filter f : filter)
			if (!contains(f))
				return false;
		return filter.length > 0;
	}

	/** The number of filters, the sorter included. */
	public int size() {
		return line().size();
	}

	/** The filters and the sorter, in the order they apply. */
	public Filter[] toArray() {
		return line().toArray(new Filter[0]);
	}

	/** Takes the filters (or the sorter) out of the line and filters again; none (null) changes nothing. */
	public void remove(Filter... remove) {
		if (remove == null)
			return;
		boolean changed = false;
		for (Filter f : remove) {
			if (f == null)
				continue;
			if (f == sorter) {
				sorter = null;
				changed = true;
			} else
				changed |= filters.remove(f);
		}
		if (changed) {
			reorder();
			flush();
		}
	}

	/** The filter before the given one, null for the first. */
	public Filter getPrevious(Filter filter) {
		List<Filter> all = line();
		int i = all.indexOf(filter);
		return i > 0 ? all.get(i - 1) : null;
	}

	/** The number of rows the filter gets: what the filter before it gives, or the model rows. */
	public int getInputSize(Filter filter) {
		Filter previous = getPrevious(filter);
		return previous != null ? previous.getSize() : getInputSize();
	}

	/** The number of rows the line gives. */
	public int getOutputSize() {
		List<Filter> all = line();
		return all.isEmpty() ? getInputSize() : all.get(all.size() - 1).getSize();
	}

	public int convertRowIndexToModel(int row) {
		List<Filter> all = line();
		return all.isEmpty() ? row : all.get(all.size() - 1).convertRowIndexToModel(row);
	}

	public int convertRowIndexToView(int row) {
		List<Filter> all = line();
		return all.isEmpty() ? row : all.get(all.size() - 1).convertRowIndexToView(row);
	}

	// ------------------------------------------------------------------ filtering

	/** Runs every filter again from the model rows on and tells the listeners. */
	public void flush() {
		if (component == null)
			return;
		for (Filter f : line()) {
			synchronized (f) {
				f.reset();
				f.filter();
			}
		}
		fire_filters_changed();
	}

	/** The filter ran again: the filters after it run again and the listeners hear of it. */
	public void filterChanged(Filter filter) {
		List<Filter> all = line();
		int i = all.indexOf(filter);
		if (i < 0)
			return;
		for (Filter f : all.subList(i + 1, all.size())) {
			synchronized (f) {
				f.reset();
				f.filter();
			}
		}
		fire_filters_changed();
	}

	// ------------------------------------------------------------------ listeners

	public void register_listener(Filters_listener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void unregister_listener(Filters_listener listener) {
		listeners.remove(listener);
	}

	public Filters_listener[] getFilterListeners() {
		return listeners.toArray(new Filters_listener[0]);
	}

	private void fire_filters_changed() {
		for (Filters_listener l : listeners)
			l.filters_changed();
	}

	@Override
	public String toString() {
		return "Filterline" + Arrays.toString(toArray());
	}
}
