/*
 * Keeps two column orders: all, with every added column including hidden ones, and the base
 * model's tableColumns, with the shown ones only. The add, remove and move overrides keep all in
 * step with the view. A listener on each column's visible property takes the column out of the
 * view or puts it back, using the moving flag.
 */
package fad.swingXt.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * The column model of the program's tables. Hiding a {@link Swing_table_column} takes it out of
 * the view; showing it again puts it back in its former place among the other columns.
 */
public class INDefaultColumnModel extends DefaultTableColumnModel implements INTableColumnModel {

	private static final long serialVersionUID = 1L;

	/** All columns, hidden ones included, in their order. */
	private final List<TableColumn> all = new ArrayList<>();
	private final PropertyChangeListener visibilityListener = this::visibility_changed;
	private boolean moving = false;

	public INDefaultColumnModel() {
		super();
	}

	@Override
	public void addColumn(TableColumn column) {
		if (!all.contains(column)) {
			all.add(column);
			column.addPropertyChangeListener(visibilityListener);
		}
		// Plain TableColumns are always shown, while a Swing_table_column is shown only while
		// visible; both are recorded in all.
		if (!(column instanceof Swing_table_column) || ((Swing_table_column) column).isVisible())
			super.addColumn(column);
	}

	@Override
	public void removeColumn(TableColumn column) {
		// While moving is set, the column keeps its place in all and its listener.
		if (!moving) {
			all.remove(column);
			column.removePropertyChangeListener(visibilityListener);
		}
		super.removeColumn(column);
	}

	@Override
	public void moveColumn(int columnIndex, int newIndex) {
		if (columnIndex != newIndex) {
			TableColumn from = getColumn(columnIndex);
			TableColumn to = getColumn(newIndex);
			all.remove(from);
			// When moving right the column is put after the target, otherwise before it. For
			// example, with all = A,B,C, moving view 0 onto 2 gives B,C,A.
			all.add(all.indexOf(to) + (newIndex > columnIndex ? 1 : 0), from);
		}
		super.moveColumn(columnIndex, newIndex);
	}

	private void visibility_changed(PropertyChangeEvent e) {
		if (!"visible".equals(e.getPropertyName()))
			return;
		TableColumn column = (TableColumn) e.getSource();
		boolean visible = Boolean.TRUE.equals(e.getNewValue());
		// Guards against adding or removing twice when the event reports the state the view
		// already has.
		boolean shown = tableColumns.contains(column);
		moving = true;
		try {
			if (!visible && shown)
				super.removeColumn(column);
			else if (visible && !shown) {
				super.addColumn(column);
				// back to its place: after the visible columns that precede it in the full order
				int target = 0;
				for (TableColumn c : all) {
					if (c == column)
						break;
					if (tableColumns.contains(c))
						target++;
				}
				int current = tableColumns.indexOf(column);
				if (current != target)
					super.moveColumn(current, target);
			}
		} finally {
			moving = false;
		}
	}

	@Override
	public List<Swing_table_column> getColumns(boolean includeHidden) {
		List<Swing_table_column> result = new ArrayList<>();
		for (TableColumn c : includeHidden ? all : tableColumns)
			if (c instanceof Swing_table_column)
				result.add((Swing_table_column) c);
		return result;
	}

	@Override
	public int getColumnCount(boolean includeHidden) {
		return includeHidden ? all.size() : getColumnCount();
	}

	@Override
	public Swing_table_column getINtableColumn(Object identifier) {
		if (identifier == null)
			return null;
		// Searches all, so hidden columns are found too, and the first match wins.
		for (TableColumn c : all)
			if (c instanceof Swing_table_column && identifier.equals(c.getIdentifier()))
				return (Swing_table_column) c;
		return null;
	}
}
