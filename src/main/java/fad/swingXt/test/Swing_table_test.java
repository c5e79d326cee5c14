/*
 * Fills a shared static table with one million read-only rows drawn at random from five templates.
 * It hides every column but the first model column and shows the table in a 350-pixel-wide scroll
 * pane on the west of a frame. A button swaps that scroll pane for a freshly built one around the
 * same table and prints the row count. Both the table and the current scroll pane are static, so
 * the listener and the setup code act on the same objects.
 */
package fad.swingXt.test;

import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.swingXt.Swing_scroll_pane;
import fad.swingXt.Swing_table;
import fad.swingXt.table.Swing_table_column;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.table.DefaultTableModel;

public class Swing_table_test {

	private static Swing_table table = new Swing_table();
	/**
	 * The initializer reads table, so table must be declared first; reversing the two fields would
	 * wrap a null component.
	 */
	private static Swing_scroll_pane scrollPane = createScrollPane(Swing_table_test.table);

	/**
	 * @return Retrieve the column name of the table.
	 */
	private static String[] getColumnNames() {
		return new String[] {"First Name", "Last Name", "Sport", "# of Years", "Vegetarian"};
	}

	/**
	 * @return The data of the table.
	 */
	private static Object[][] getData() {
		
		List<Object[]> rows = new ArrayList<Object[]>( 250000 );
		
		Object[][] templates = new Object[][] {
	        {"Kathy", "Smith", "Snowboarding", new Integer(5), new Boolean(false)},
	        {"John", "Doe", "Rowing", new Integer(3), new Boolean(true)},
	        {"Sue", "Black", "Knitting", new Integer(2), new Boolean(false)},
	        {"Jane", "White", "Speed reading", new Integer(20), new Boolean(true)},
	        {"Joe", "Brown", "Pool", new Integer(10), new Boolean(false)}
	    };
		
		Object[] row;
		Random rd;
		
		for (int i = 0; i < 1000000; ++i)
		{
			// Each row picks its template from a fresh generator seeded with the current nanoTime.
			rd = new Random( System.nanoTime() );
			// clone is shallow, so rewriting row[0] leaves the template intact, while the Integer
			// and Boolean values stay shared; with template 0 and i = 7 the first name becomes
			// "Kathy 7".
			row = templates[rd.nextInt( templates.length )].clone();
			row[0] = (String)row[0] + " " + i;
			rows.add( row );
		}
		
		// The list holds far more than one element, so toArray allocates a new array of the list's
		// size rather than filling the one passed in.
		return rows.toArray(new Object[1][]);
	}
	
	private static Swing_scroll_pane createScrollPane(JComponent compo) {
		Swing_scroll_pane scrollPane = new Swing_scroll_pane(compo);
		
		scrollPane.setMinimumSize(new Dimension(350,Integer.MIN_VALUE));
		scrollPane.setPreferredSize(new Dimension( 350, Integer.MIN_VALUE));

		return scrollPane;
	}
	
	


	public static void OneColumnViewTest()
	{
		Swing_frame frame = new Swing_frame( "1ColumnView Test" );
	
		final Swing_panel panel = new Swing_panel( new BorderLayout( 3, 3 ) );
	
		JButton button = new JButton("Remove/Add");
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The old scroll pane is removed before the static field is reassigned, because
				// afterwards nothing refers to it any more.
				panel.remove( scrollPane );
				scrollPane = createScrollPane(table);
				panel.add(scrollPane,BorderLayout.WEST);
				// revalidate recomputes the layout after the swap, and repaint then redraws the
				// panel.
				panel.revalidate();
				panel.repaint();
				
				
				System.out.println( table.getRowCount() );
			}
	   });
	   
	   panel.add(button,BorderLayout.CENTER);
	   
	   // The anonymous subclass makes every cell read-only.
	   DefaultTableModel model = new DefaultTableModel( 
													   getData (),
	                                                   getColumnNames()
	                                                  )
	                                                  {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
		   
		   
	                                                  };
		
	   table.setModel( model );
	   
	   
	   int cnt = table.getColumnModel().getColumnCount();
	   
	   // keep only the first model column visible
	   for ( int i = 1; i < cnt; ++ i)
	   {
		   // getColumn takes a view index, so model index i is mapped to its current view position
		   // on each pass rather than assumed to equal i.
		   int view = table.convertColumnIndexToView( i );
		   // The cast requires the table's column model to hold Swing_table_column instances,
		   // otherwise a ClassCastException is thrown.
		   Swing_table_column col = (Swing_table_column)table.getColumnModel().getColumn( view );
		   col.setVisible( false );
	   }
	   
	   panel.add( scrollPane,BorderLayout.WEST );
	   frame.setContentPane( panel );
	   
	   frame.setSize( 800, 600 );
	   frame.setVisible( true );
	}
	
	public static void main(String[] args) {
		OneColumnViewTest();
	}
}
