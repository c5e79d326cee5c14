/*
 * Renders header cells as a label styled like the table's header, with the title first and a
 * look-and-feel sort arrow after it. The arrow appears only on the column named by a Swing_table's
 * sorter directive. The one label is reused for every header cell, so each call resets all the
 * properties it sets.
 */
package fad.swingXt.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import fad.swingXt.Swing_table;
import fad.swingXt.filter.Sorter;

/**
 * The header renderer of the program's tables: the column's title with the look of the table
 * header, and an arrow at the column the table is sorted by.
 */
public class Swing_table_column_renderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public Swing_table_column_renderer() {
		setHorizontalAlignment(SwingConstants.LEADING);
		setHorizontalTextPosition(SwingConstants.LEADING);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Passing false for selection and focus keeps the table's selection colours off the
		// header; the header colours set below then replace the ones the superclass chose.
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		JTableHeader header = table != null ? table.getTableHeader() : null;
		if (header != null) {
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		// The icon is set on every call, and null clears an arrow left over from the previously
		// rendered cell.
		setIcon(sort_icon(table, column));
		return this;
	}

	private static Icon sort_icon(JTable table, int column) {
		// Without a Swing_table, with a negative column, or with no filters, no arrow is drawn.
		if (!(table instanceof Swing_table) || column < 0 || ((Swing_table) table).getFilters() == null)
			return null;
		Sorter sorter = ((Swing_table) table).getSorter();
		if (sorter == null || sorter.getDirective() == null)
			return null;
		// The directive's column is compared as a model index. For example, if model column 0 is
		// dragged to view position 2 and the directive names column 0, the arrow shows at view
		// position 2.
		int modelColumn = table.convertColumnIndexToModel(column);
		if (sorter.getDirective().column != modelColumn)
			return null;
		return UIManager.getIcon(sorter.getDirective().direction == Sorter.ASCENDING
				? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
	}
}
