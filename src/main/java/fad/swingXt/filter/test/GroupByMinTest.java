/*
 * Opens a window with a table whose rows are letter/number pairs. A group-by filter on column 0 is
 * added to the table, and a min filter on column 1 is attached beneath it as a child, so the table
 * gets a single filter tree.
 */
package fad.swingXt.filter.test;

import fad.swingXt.Swing_table;
import fad.swingXt.filter.GroupByFilter;
import fad.swingXt.filter.MinFilter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class GroupByMinTest
{
	public static void main(String argv[])
	{
		String[] columnNames = { "1","2" };

		// Rows are unsorted and every letter except C repeats. A has 0 twice and B has only 9s, so
		// the data holds duplicate rows and tied values.
		Object[][] data = new Object[][]{
				{"A", 4 },
				{"A", 4 },
				{"Z", 3 },
				{"B", 9 },
				{"C", 1 },
				{"A", 2 },
				{"B", 9 },
				{"Z", 1 },
				{"D", 1 },
				{"D", 2 },
				{"Z", 5 },
				{"A", 0 },
				{"A", 0 },
		};

		GroupByFilter gb_filter = new GroupByFilter(0);
		MinFilter min_filter =  new MinFilter(1);
		// The min filter is reached only through the group-by filter; it is never added to the
		// table directly.
		gb_filter.addChildFilter(min_filter);
		Swing_table jt = new Swing_table(data, columnNames);
		jt.addFilter(gb_filter);

		JFrame frame = new JFrame("GroupByMinTest");
		frame.getContentPane().add(new JScrollPane(jt));
		frame.setSize(640,480);
		frame.setVisible(true);
	}
}
