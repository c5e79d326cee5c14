/*
 * One stage in a Filterline chain. Each stage maps its output rows to the rows of the stage before
 * it, and the first stage reads from the Filterline itself. Row conversion and value lookup
 * recurse through getPrevious until no earlier stage remains. refresh resets the stage and reruns
 * it while holding the instance lock that the conversions also take; it then notifies the
 * Filterline. A column is chosen by index, or by field name when the index is -1.
 */
package fad.swingXt.filter;

import fad.swingXt.binding.data.Converters;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Meta_data;
import fad.util.Assert;

import java.util.List;

public abstract class Filter {

	private int columnIndex ;
	private String fieldName;
	protected int order = -1;
	private Filterline filters;
	
	/** transform of input index to output index*/
	protected int[] fromPrevious = {};
	
	private Component_adapter adapter;
	
	public Filter() {
		this(0);
	}
	
	
	public Filter(int columnIndex) {
		this.columnIndex = columnIndex;

		// init runs from the constructor, before any subclass field initializers.
		init();
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}


	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	protected boolean hasFieldName() {
		return this.fieldName != null &&
			this.fieldName.length() > 0;
	}

	public int getColumnIndex() {
		// A field name is resolved only when the index is -1 and an adapter with a data model is
		// set; otherwise the stored index is returned.
		if ((adapter != null) && (adapter.getDataModel() != null)) {
			if (this.columnIndex == -1 && hasFieldName()) {
				return indexOfFieldName();
			}
			else {
				return columnIndex;
			}
		}
		else {
			return columnIndex;
		}
	}

	protected int indexOfFieldName() {		
		return this.adapter.getDataModel().indexOfMetaData( getFieldName());
	}

	public synchronized int convertRowIndexToModel(int row) {
		// The path runs from this stage back to the model. For example, if this stage maps 0 to 3
		// and the previous stage maps 3 to 7, the model row is 7.
		int res = mapAgainstModel( row);
		Filter previous = this.getFilters().getPrevious( this);
		if (previous != null) {
			res = previous.convertRowIndexToModel( res);
		}
		return res;
	}
	
	public synchronized int convertRowIndexToView(int row) {
		int res = row;
		Filter previous = this.getFilters().getPrevious( this);
		if (previous != null) {
			res = previous.convertRowIndexToView( res);
		}
		// Earlier stages are applied first. A -1 from them falls outside fromPrevious and stays
		// -1.
		res = mapAgainstView( res);
		return res;
	}
	
	public void setFilterline(Filterline filterline, int order) {
		this.order = order;
		setFilterline(filterline);
	}

	public abstract int mapAgainstModel(int row);
	public abstract void reset();
	protected abstract boolean filter();
	public abstract int getSize();
	protected abstract void init();
	
	public void setFilterline(Filterline filters) {
		this.filters = filters;
	}


	public Filterline getFilters() {
		return this.filters;
	}

	/**
	 * Retrieve the value at column <code>col</code>, row <code>row</code>
	 * @param row    the index in the <em>current</em> view
	 * @param col    the model column index
	 * @return the value at row <code>row</code>
	 */
	public Object getValueAt(int row, int col) {
		int input = mapAgainstModel( row);
		Filter previous = this.getFilters().getPrevious( this);
		if (previous != null) {
			return previous.getValueAt( input, col);
		}
		else {
			return getFilters().getValueAt( input, col);
		}
	}

	protected Object getInputValue( int row, int col) {
		
		Object value = null;
		Filter previous = this.getFilters().getPrevious( this);
		
		if (previous != null)
		{
			value = previous.getValueAt( row, col);
		}
		if (previous == null)
		{			
			value = getFilters().getValueAt( row, col);
		}
		
		// List values are encoded through the field's converter and its encode format. If encoding
		// fails, the error is logged and the raw list is kept. This step needs an adapter with a
		// data model.
		if (value instanceof java.util.List)
		{
			final Data_model model = adapter.getDataModel();
			final String fieldName = model.getFieldName(col);
			final Meta_data metaData = model.getMetaData(fieldName, row);
			final Converters.Converter converter = metaData.getConverter();
			if (converter != null) {
				try
				{
				  value = converter.encode(
					  metaData.getEncodeFormat().toString(), value);
				}
				catch (Exception e)
				{
					fad.util.Assert.debug(e);
				}
			}				
		}	
		
		return value;
	}

	public int getInputSize() {
		// A filter not yet in a Filterline has no input rows.
		return this.filters == null ? 0 : filters.getInputSize( this);
	}

	/**
	 * Re-runs the filter. The Filterline is notified only if filtering
	 * completed and this filter is part of it.
	 */
	public void refresh() {
		// reset and filter() run under the lock the row conversions take. Listeners are notified
		// only when filtering finished.
		boolean result = false;
		synchronized (this) {
			reset();
			result = filter();
		}
		if (result &&
			getFilters() != null && getFilters().contains( this)) {
			getFilters().filterChanged( this);					
		}
	}
	
	protected int mapAgainstView(int row) {
		// An index out of range, including -1, maps to -1.
		if ((row >= 0) && (row < this.fromPrevious.length)) {
			return fromPrevious[row];
		}
		return -1;
	}


	protected void setComponentAdapter(Component_adapter adapter) {

		// A null adapter is rejected after a console message.
		if (adapter == null)
		{
			System.out.println( "ADAPTER IS NULL!!!!!!");
			throw new IllegalArgumentException( "adapter is null");
		}
		
		this.adapter = adapter;
	}
}
