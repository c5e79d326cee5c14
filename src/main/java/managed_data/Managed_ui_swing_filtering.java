/*
 * Applies a text filter to the visible, displayable Swing_table components of the active view.
 * When no application window or active view is found, it uses the whole window instead. The tables
 * are handed to one Swing_filter_field, which runs the filter later on the Swing thread.
 */
package managed_data;

import fad.app.IApplicationWindow;
import fad.app.IView;
import fad.app.impl.Application;
import fad.swingXt.Swing;
import fad.swingXt.Swing_filter_field;
import fad.swingXt.Swing_table;
import fad.swingXt.filter.Filterable;

import java.awt.Component;
import java.awt.Container;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Managed_ui_swing_filtering {
	
	public String filter_val;

	private final Swing_filter_field filter_field = new Swing_filter_field();
	
	/**
	 * The table list is built on the calling thread, and the filter field update is queued through
	 * invoke_later, so it runs after this method returns.
	 */
	public void filter(Component c, String value) {
		this.filter_val = value;
		Container window = Swing.window_ancestor(c);
		IApplicationWindow app_window = 
				Application.getWindowManager().getAppWindow(window);
		if (app_window != null) {
			IView view = app_window.getPage().getActiveView();
			if (view != null) {
				window = view.getComponent();
			}
		}
		List<Swing_table> tables_raw = Swing.components_by_class(window, 
				Swing_table.class);
		Set<Swing_table> tables = new HashSet<Swing_table>();
		// only visible, displayable tables are filtered
		for (Swing_table t : tables_raw) {
			if (t.isVisible() && t.isDisplayable()) {
				tables.add(t);
			}
		}
		Filterable[] arr = tables.toArray(new Filterable[0]);
		Swing.invoke_later(() -> {
			filter_field.setFilterable(arr);
			filter_field.setText(value);
			filter_field.doFilter();
		});
	}

}
