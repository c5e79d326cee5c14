/*
 * Keeps the rows of the previous filter stage whose values contain a search string. reset clears
 * the output list and sizes fromPrevious to the input with every entry set to -1. filter then
 * scans the input rows, adding each match to toPrevious and writing its output position into
 * fromPrevious. stop() can end the scan early. Column -1 searches all columns through a
 * lower-cased pattern; any other column uses a case-sensitive contains check.
 */
package fad.swingXt.filter;

import fad.swingXt.Pattern_model;

import java.util.ArrayList;
import java.util.List;

public class Contains_filter extends Filter {

	private final Pattern_model pattern_model = new Pattern_model();
	/**
	 * Output index to input row. For example, input rows 0–4 with matches at 1 and 3 give
	 * toPrevious [1,3] and fromPrevious [-1,0,-1,1,-1].
	 */
	private final List<Integer> toPrevious = new ArrayList<Integer>();
	private String search_text;
	
	/**
	 * One static lock shared by every instance guards the input size read and each row test.
	 */
	public final static Object lock = "__objectLock__";
	
	private boolean stop = false;
	
	public Contains_filter() {
		// Column -1 selects the all-columns search in test.
		super( -1);
	}
	
	public Contains_filter( String search) {
		super( -1);
		search_text = search;
		this.pattern_model.setPlainText( search.toLowerCase());
		this.pattern_model.setMatchRule( "contains");
	}
	
	@Override
	public int mapAgainstModel( int row) {
		return toPrevious.get(row);
	}

	@Override
	public void reset() {	
		stop = false;
		toPrevious.clear();
		
		// initialize the fromPrevious
		int size = getInputSize();
		fromPrevious = new int[ size];
		for (int row = 0; row < size; row++) {
			fromPrevious[row] = -1;
		}
	}
	
	@Override
	public int getSize() {		
		return toPrevious.size();
	}

	@Override
	protected void init() {
	}

	public void stop() { stop = true;}
	
	@Override
	protected boolean filter() {
		
		// With no search text nothing is recorded, so getSize is 0, but the run still reports
		// success.
		if (this.search_text == null)
			return true;
		
		int rows;
		int toIndex;
		int row;
		synchronized ( lock)
		{			
			rows = getInputSize();
			toIndex = 0;
			row = 0;
		}
			
		while (row < rows) {
			// A stop request returns false, so refresh does not notify the Filterline.
			if (stop)
				return false;
			
			synchronized ( lock) {
				if (test( row)) {
					toPrevious.add( row);
					fromPrevious[ row] = toIndex++;
				}
				row++;
			}				
		}
		return true;
	}	
	
	/**
	 * Test the row specified by <code>row</code> with the
	 * filter conditions. Row is actually an index in the
	 * <em>prior</em> filter.
	 * @param row
	 * @return true if the row matches the search text
	 */
	protected boolean test(int row) {

		Component_adapter component = getFilters().component();
		
		if (this.search_text == null)
			return true;
		
		switch ( getColumnIndex()) {
			case -1 : { // all columns
				
				// The loop bound is the number of column names reported by the adapter.
				for (int col = 0, size = component.getColumnNames().size(); col < size; col++) {
					
					
					Object value = getInputValue( row, col);
					
					if ((value != null) &&
						(this.pattern_model.getPattern() != null) &&
						pattern_model.getPattern().
							matcher( value.toString().toLowerCase()).find()) {
						return true;
					}					
				}
				return false;
			}
			
		}
		
		// A specific column compares against the original search text, so this path is
		// case-sensitive.
		Object value = getInputValue( row, getColumnIndex());
		
		if ((value != null) &&
			value.toString().contains( this.search_text)) {
			return true;
		}
		
		return false;
	}

}
