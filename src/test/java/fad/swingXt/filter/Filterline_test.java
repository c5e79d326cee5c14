/*
 * Drives a Filterline over a fixed four-row model through Rows_adapter, which gives the line its
 * rows and column classes; view() reads the resulting order back as model rows. The tests cover a
 * contains filter with a sorter and change notices, sorting a column of class Object, grouping
 * with a minimum child filter, mapping an existing view selection to model rows, and two refreshes
 * of one filter from different threads.
 */
package fad.swingXt.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;

import org.junit.Test;

import fad.swingXt.INCheckListManager;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.node.UI_node;

/**
 * The filter line between a table's (or list's) model rows and its view: filters choose rows, the
 * sorter orders them, and row indices convert both ways.
 */
public class Filterline_test {

	/**
	 * Model rows 0 to 3. Row 1, cherry, is the only name without an "a".
	 */
	private static final Object[][] ROWS = { { "banana", 3 }, { "cherry", 1 }, { "apple", 2 }, { "avocado", 4 } };

	/** The model side of a component: two columns, name and number. */
	private static class Rows_adapter extends Component_adapter {
		/**
		 * Each test sets this to the line it builds, so getFilters() returns the same line that
		 * has this adapter as its component.
		 */
		Filterline filters;

		Rows_adapter() {
			super(new JPanel());
		}

		@Override public Filterline getFilters() { return filters; }
		@Override public int convertColIndexToModel(int col) { return col; }
		@Override public Rectangle getCellBounds(int col, int row) { return new Rectangle(); }
		@Override public int getColumnCount() { return 2; }
		@Override public boolean isSelected() { return false; }
		@Override public void clearSelection() { }
		@Override public String getColumnName(int col) { return col == 0 ? "name" : "number"; }
		@Override public int getRowCount() { return ROWS.length; }
		@Override public Class getColumnClass(int col) { return col == 0 ? String.class : Integer.class; }
		/** Like the program's models: no value outside the columns. */
		@Override public Object getValueAt(int row, int col) { return col < 0 || col > 1 ? null : ROWS[row][col]; }
		@Override public Object getFilterValueAt(int row, int col) { return getValueAt(row, col); }
		@Override public Point locationToCellCoordinates(Point point) { return point; }
		@Override public INCheckListManager getCheckListManager() { return null; }
		@Override public Data_model getDataModel() { return null; }
		@Override public List<UI_node> getSelectedNodes() { return List.of(); }
	}

	/**
	 * Lists, in view order, the model row shown at each view index; its length is the line's
	 * output size.
	 */
	private static int[] view(Filterline line) {
		int[] rows = new int[line.getOutputSize()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = line.convertRowIndexToModel(i);
		return rows;
	}

	@Test
	public void filters_then_sorts_and_converts_rows_both_ways() {
		Rows_adapter adapter = new Rows_adapter();
		Filterline line = new Filterline(new Contains_filter("a"));
		adapter.filters = line;
		int[] changes = { 0 };
		line.register_listener(() -> changes[0]++);
		line.setComponent(adapter);

		// cherry has no "a"
		assertEquals(3, line.getOutputSize());
		// Model row 1 (cherry) is filtered out, so it has no view index and maps to -1.
		assertEquals(-1, line.convertRowIndexToView(1));

		line.setSorter(new Sorter(Sorter.ASCENDING, 1));
		// by number: apple 2, banana 3, avocado 4
		assertEquals(List.of(2, 0, 3), List.of(view(line)[0], view(line)[1], view(line)[2]));
		// Apple, model row 2, sorts first, so it maps to view row 0; the sorter's getValueAt reads
		// in view order.
		assertEquals(0, line.convertRowIndexToView(2));
		assertEquals("apple", line.getSorter().getValueAt(0, 0));

		// Toggling reverses the order to descending, which puts avocado (model row 3, number 4)
		// first.
		line.getSorter().toogle();
		assertEquals(3, view(line)[0]);

		// Removing the filter brings cherry back. Descending by number gives avocado 4, banana 3,
		// apple 2, cherry 1, that is model rows 3, 0, 2, 1, so the last view row is model row 1.
		line.remove(line.toArray()[0]);
		assertEquals("the sorter stays, now over all rows", 4, line.getOutputSize());
		assertEquals(1, view(line)[3]);
		assertEquals(1, line.size());
		// a search field's first search takes out its filters: none yet
		line.remove((Filter[]) null);
		assertEquals("every change was told", 4, changes[0]);
	}

	@Test
	public void a_column_of_class_object_sorts_its_numbers_as_numbers() {
		// The same rows, but every column is reported as Object.class instead of String or
		// Integer.
		Rows_adapter adapter = new Rows_adapter() {
			@Override public Class getColumnClass(int col) { return Object.class; }
		};
		Filterline line = new Filterline();
		adapter.filters = line;
		line.setComponent(adapter);
		line.setSorter(new Sorter(Sorter.ASCENDING, 1));
		// cherry 1, apple 2, banana 3, avocado 4
		assertEquals(List.of(1, 2, 0, 3), List.of(view(line)[0], view(line)[1], view(line)[2], view(line)[3]));
	}

	@Test
	public void a_group_keeps_one_row_of_its_minimum() {
		// Six rows in three groups by column 0. The minima of column 1 are a 0, b 9 and c 1, and
		// both a and b hold their minimum twice.
		Object[][] rows = { { "a", 4 }, { "b", 9 }, { "a", 0 }, { "b", 9 }, { "a", 0 }, { "c", 1 } };
		Rows_adapter adapter = new Rows_adapter() {
			@Override public int getRowCount() { return rows.length; }
			@Override public Object getValueAt(int row, int col) { return rows[row][col]; }
		};
		// Groups on column 0; the child MinFilter picks the row with the lowest column-1 value in
		// each group, and a tie still yields one row.
		GroupByFilter groups = new GroupByFilter(0);
		groups.addChildFilter(new MinFilter(1));
		Filterline line = new Filterline(groups);
		adapter.filters = line;
		line.setComponent(adapter);
		// a 0 and b 9 come twice: one row each
		List<String> shown = new ArrayList<>();
		for (int row : view(line))
			shown.add(rows[row][0] + " " + rows[row][1]);
		// Sorted because only which rows survive is checked, not their order.
		Collections.sort(shown);
		assertEquals(List.of("a 0", "b 9", "c 1"), shown);
	}

	@Test
	public void a_view_row_selected_before_the_selection_handler_comes_maps_to_its_model_row() {
		Rows_adapter adapter = new Rows_adapter();
		Filterline line = new Filterline(new Contains_filter("a"));
		adapter.filters = line;
		line.setComponent(adapter);
		// The view row is selected before the handler exists, so the handler has to take over a
		// selection that is already there.
		DefaultListSelectionModel view = new DefaultListSelectionModel();
		// banana, apple, avocado: view row 1 is apple, model row 2
		view.addSelectionInterval(1, 1);
		Selection_handler handler = new Selection_handler(line, view);
		// Model row 1 is cherry, which is filtered out and must stay unselected.
		assertTrue(handler.getModelSelection().isSelectedIndex(2));
		assertFalse(handler.getModelSelection().isSelectedIndex(1));
	}

	/// a refresh asked for while the filter runs on another thread waits for it, and the rows come out once
	@Test(timeout = 10000)
	public void a_refresh_during_a_running_filter_waits_for_it() throws Exception {
		// reached signals that the first thread is inside the filter at row 2; go_on lets that
		// thread continue.
		CountDownLatch reached = new CountDownLatch(1), go_on = new CountDownLatch(1);
		Thread[] first = new Thread[1];
		Rows_adapter adapter = new Rows_adapter() {
			@Override public Object getFilterValueAt(int row, int col) {
				// Only the first thread pauses, and only at row 2, so the filter is mid-run when
				// the second refresh starts.
				if (row == 2 && Thread.currentThread() == first[0]) {
					reached.countDown();
					try { go_on.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
				}
				return super.getFilterValueAt(row, col);
			}
		};
		Contains_filter filter = new Contains_filter("a");
		Filterline line = new Filterline(filter);
		adapter.filters = line;
		line.setComponent(adapter);
		first[0] = new Thread(filter::refresh);
		first[0].start();
		reached.await();
		Thread second = new Thread(filter::refresh);
		second.start();
		// Polls until the second thread is blocked on a monitor, which shows that its refresh
		// waits instead of running alongside the first.
		while (second.getState() != Thread.State.BLOCKED)
			Thread.sleep(10);
		// Releases the first thread; both refreshes then finish one after the other.
		go_on.countDown();
		first[0].join();
		second.join();
		// banana, apple, avocado
		assertEquals(3, line.getOutputSize());
	}
}
