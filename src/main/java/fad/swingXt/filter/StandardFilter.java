/*
 * Keeps only the input rows for which the predicate holds on some non-null cell: the column named
 * by the field name, the set column, or every column when neither is given. reset() must run
 * before filter(): it empties to_previous and marks every row -1 in fromPrevious, and filter()
 * then fills both in input order. Without a predicate every row passes and the mapping is the
 * identity.
 */
package fad.swingXt.filter;

import fusion.lang.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * laesst nur die zeilen durch, bei denen das praedikat auf einen wert
 * der spalte (oder, ohne spalte, auf irgendeine spalte) zutrifft
 */

public class StandardFilter extends Filter{

	private List<Integer> to_previous = new ArrayList<Integer>();
	private Object value;
	private Functions.Predicate<Object> predicate;
	/**
	 * Shared by all instances; the input size and each row test are taken under it, and it is
	 * released between rows.
	 */
	public static final Object lock = new String("__objectLock__");

	/**
	 * Checked before each row; filter() then returns false and leaves partial results until
	 * reset().
	 */
	private boolean stop = false;

	public StandardFilter() {
		this(-1);
	}

	public StandardFilter(int column_index) {
		super(column_index);
	}

	public Functions.Predicate<?> getPredicate() {
		return predicate;
	}

	public void setPredicate(Functions.Predicate<Object> predicate) {
		this.predicate = predicate;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public int mapAgainstModel(int row) {
		return predicate == null ? row : to_previous.get(row);
	}

	@Override
	public void reset() {
		stop = false;
		to_previous.clear();
		int size = getInputSize();
		fromPrevious = new int[size];
		for (int i = 0; i < size; i++) {
			fromPrevious[i] = -1;
		}
	}

	@Override
	public int getSize() {
		return predicate == null ? getInputSize() : to_previous.size();
	}

	@Override
	protected void init() {}

	public void stop() {
		stop = true;
	}
	
	@Override
	protected boolean filter() {
		if (predicate != null) {
			int size = 0;
			int count = 0;
			int inc = 0;
			synchronized (lock) {
				size = getInputSize();
				count = 0;
				inc = 0;
			}
			while (inc < size) {
				if (stop) {
					return false;
				}
				synchronized (lock) {
					if (test(inc)) {
						to_previous.add(new Integer(inc));
						// With three input rows of which 0 and 2 pass, to_previous becomes [0, 2]
						// and fromPrevious [0, -1, 1].
						fromPrevious[inc] = count++;
					}
					inc++;
				}
			}
		}
		return true;
	}

	// checks the given column, or every column if none is set
	protected boolean test(int row_index) {
		final Component_adapter component_adapter = getFilters().component();
		boolean result = false;
		if (predicate == null) {
			return true;
		}
		boolean has_field_name =  hasFieldName();
		final int idx_field = has_field_name ? indexOfFieldName() : getColumnIndex();
		// A field name that names no column matches nothing.
		if (has_field_name && idx_field == -1) {
			return false;
		}
		int max = component_adapter.getColumnCount();
		// idx_field -1 scans columns 0 to max - 1; otherwise only idx_field is tested.
		for (int i = (idx_field == -1) ? 0 : idx_field; i < ((idx_field == -1) ? max : (idx_field + 1)); i++) {
			Object cell_value = getInputValue(row_index, i);
			// The predicate never sees a null cell.
			if (cell_value == null) continue;
			if (predicate.apply(cell_value)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
