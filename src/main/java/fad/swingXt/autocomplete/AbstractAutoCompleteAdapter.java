package fad.swingXt.autocomplete;

import javax.swing.JComponent;

import fad.swingXt.filter.Filterable;

/**
 * What the auto completion needs of its component: the filters of its items, the number of items
 * left, and showing them again after the filter changed.
 */
public abstract class AbstractAutoCompleteAdapter<T extends JComponent> {

	private final T component;

	protected AbstractAutoCompleteAdapter(T component) {
		this.component = component;
	}

	public T getComponent() {
		return component;
	}

	/** The filters of the component's items; null when it can't filter. */
	public Filterable getFilterable() {
		return component instanceof Filterable ? (Filterable) component : null;
	}

	/** The number of items the component shows now. */
	public abstract int getItemCount();

	/** Shows the items again. */
	public abstract void refresh();
}
