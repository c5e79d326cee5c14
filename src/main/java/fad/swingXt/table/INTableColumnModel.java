package fad.swingXt.table;

import java.util.List;

import javax.swing.table.TableColumnModel;

/**
 * A column model that also keeps its hidden columns: the plain {@link TableColumnModel} methods
 * see the visible ones, the methods with a flag all of them when the flag is true.
 */
public interface INTableColumnModel extends TableColumnModel {

	/** The columns in view order, with the hidden ones when includeHidden is true. */
	List<Swing_table_column> getColumns(boolean includeHidden);

	int getColumnCount(boolean includeHidden);

	/** The column, hidden or not, with the identifier; null without one. */
	Swing_table_column getINtableColumn(Object identifier);
}
