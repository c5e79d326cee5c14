package fad.swingXt.filter;

import fad.util.Assert;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Managed_sorting;

/**
 * sortiert die eingabezeilen nach den werten seiner spalte
 */
public class Sorter extends Filter {

	private Row[] to_previous;

	public final static int DESCENDING  = 0;
	public final static int ASCENDING   = 1;

	public final static int DEFAULT = DESCENDING;

	public static Directive EMPTY_DIRECTIVE = new Directive(-1, DEFAULT);

	private Map<Class, Comparator> column_comparators = new HashMap<Class, Comparator>();

	public Sorter(int column_index) {
		this(DEFAULT, column_index);
	}
	
	public Sorter(int direction, int column_index) {
		super(column_index);
		setDirective(new Directive(column_index, direction));
	}
	
	public void toogle() {
		// Adding 5 and taking the remainder of 2 flips the direction: 0 gives 1, and 1 gives 0.
		int direction = (getDirective().direction +  5) % 2;
		setDirective(new Directive(getColumnIndex(), direction));
		refresh();
	}
	
	@Override
	protected void init() {
		to_previous = new Row[0];
	}

	@Override
	public void reset() {
		int size = getInputSize();
		to_previous = new Row[size];
		fromPrevious = new int[size];
		for (int i = 0; i < size; i++) {
			// Each Row reads its value once, when it is created. Changed values are only seen
			// after another reset.
			to_previous[i] = new Row(i);
		}
	}

	/**
	 * sorts the rows and records for each model index its sorted position
	 */
	@Override
	protected boolean filter() {
		try {
			// Arrays.sort on objects is stable, so equal values keep their model order. If the
			// comparator throws, the error is reported and the rows keep the order they reached.
			Arrays.sort(to_previous, 0, to_previous.length);
		}
		catch (Exception e) {
			Assert.debug(e);
		}
		// fromPrevious maps each model index to its sorted position. Example: values c, a, b
		// sorted ascending give rows 1, 2, 0 and fromPrevious 2, 0, 1.
		for (int i = 0; i < to_previous.length; i++) {
			fromPrevious[to_previous[i].modelIndex] = i;
		}
		return true;
	}

	/**
	 * This is a _stable_ sort, meaning that it guarantees not to
	 * change the relative order of elements which are equal.
	 */
	public static void shuttlesort(Row[] from, Row[] to, int low, int high) {
		// Ranges are half open. from and to swap roles at every level, so both must hold the same
		// rows on entry.
		if (high - low < 2) {
			return;
		}
		int middle = (low + high) / 2;
		shuttlesort(to, from, low, middle);
		shuttlesort(to, from, middle, high);

		int p = low;
		int q = middle;
		// If both halves are already in order, the merge is replaced by a plain copy.
		if (high - low >= 4 && from[middle-1].compareTo(from[middle]) <= 0) {
			for (int i = low; i < high; i++) {
				to[i] = from[i];
			}
			return;
		}

		for (int i = low; i < high; i++) {
			// Taking from the left half on ties keeps the sort stable.
			if (q >= high || (p < middle && from[p].compareTo(from[q])<=0))
				to[i] = from[p++];
			else
				to[i] = from[q++];
		}
	}

	public class HeapSorter {

		private List<Row> l;
		private int n;

		public void sort(List<Row> l) {
			this.l = l;
			n = this.l.size();
			heapsort();
		}

		/**
		 * Max-heap on Row.compareTo: each round moves the largest row to the end, giving ascending
		 * order under the directive. This sort is not stable.
		 */
		private void heapsort() {
			buildheap();
			while (n > 1) {
				n--;
				exchange(0, n);
				downheap(0);
			}
		}

		private void buildheap() {
			// n / 2 - 1 is the last node with a child; for n = 10 it starts at 4.
			for (int v = n / 2 - 1; v >= 0; v--) {
				downheap(v);
			}
		}

		private void downheap(int v) {
			int w = 2 * v + 1; // first descendant of v
			while (w < n) {
				if (w + 1 < n) {// is there a second descendant?
				if (l.get(w + 1).compareTo(l.get(w)) > 0) {
					w++;
				}
				}
				// w is the descendant of v with maximum label
				if (l.get(v).compareTo(l.get(w)) >= 0) {
					return; // v has heap property
				}
				// otherwise
				exchange(v, w); // exchange labels of v and w
				v = w; // continue
				w = 2 * v + 1;
			}
		}

		private void exchange(int i, int j) {
			Row t;
			t = l.get(i);
			l.set(i, l.get(j));
			l.set(j, t);
		}
	}

	@Override
	public int getSize() {
		return to_previous.length;
	}

	@Override
	public int mapAgainstModel(int index) {
		// Maps a sorted position to its model index.
		return to_previous[index].modelIndex;
	}

	private final static Comparator COMPARABLE_COMAPRATOR = new Comparator() {

		public int compare(Object o1, Object o2) {
			int result = 0;
			try {
				// Values that can't be compared, such as mixed types, are reported and count as
				// equal.
				result = ((Comparable)o1).compareTo(o2);
			}
			catch (Exception e) {
				Assert.debug(e);
			}
			return result;
		}
	};

	private static final Managed_sorting<String> sorting = new Managed_sorting<String>();

	private final static Comparator<String> LEXICAL_COMPARATOR = new Comparator<String>(){
		@Override
		public int compare(String o1, String o2) {
			return sorting.compare_string(o1, o2);
		}
	};

	/**
	 * For columns of no narrower class than Object: strings sort lexically, values of one
	 * Comparable class in their natural order, anything else by its text.
	 */
	private final static Comparator VALUE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			if (o1 instanceof Comparable && !(o1 instanceof String) && o1.getClass().equals(o2.getClass())) {
				return COMPARABLE_COMAPRATOR.compare(o1, o2);
			}
			return LEXICAL_COMPARATOR.compare(String.valueOf(o1), String.valueOf(o2));
		}
	};

	private final Comparator getComparator(int col) {
		// Strings use the lexical sort and other Comparable classes their natural order. Anything
		// else uses a comparator registered for its class, falling back to the values' own order.
		Class clazz = getFilters().component().getColumnClass(col);
		if (String.class.equals(clazz)) {
			return LEXICAL_COMPARATOR;
		}
		else if (Comparable.class.isAssignableFrom(clazz)) {
			return COMPARABLE_COMAPRATOR;
		}
		else {
			Comparator comparator = column_comparators.get(clazz);
			if (comparator == null) {
				return VALUE_COMPARATOR;
			}
			else {
				return comparator;
			}
		}
	}

	public class Row implements Comparable {

		protected int modelIndex;
		private Object value;

		public Row(int modelIndex) {
			this.modelIndex = modelIndex;
			this.value = getInputValue(this.modelIndex, getColumnIndex());
		}


		public Object getValue() {
			return value;
		}


		// null values come first; the result is inverted for DESCENDING
		public int compareTo(Object o) {
			final Object value0 = this.value;
			final Object value1 = ((Row)o).getValue();

			int sign = 0;

			if (value0 == null && value1 == null) {
			}
			else if (value0 == null) {
				sign = -1;
			}
			else if (value1 == null) {
				sign = 1;
			}
			else if (value0 instanceof Long && value1 instanceof Long) {
				// Long values are compared directly, without the column comparator.
				sign = ((Long)value0).compareTo(((Long)value1));
			}
			else {
				sign = getComparator(getColumnIndex()).compare(value0, value1);
			}

			if (sign != 0) {
				// The direction is read at compare time, so a changed directive takes effect on
				// the next sort.
				return directive.direction == DESCENDING ? (-sign) : sign;
			}

			return sign;
		}
	}

	public Directive getDirective() {
		return directive;
	}

	public void setDirective(Directive directive) {
		this.directive = directive;
	}
	
	public void setDirection(int direction) {
		setDirective(new Directive(getColumnIndex(), direction));
	}

	public static class Directive {

		public int column;
		public int direction;

		public Directive(int col, int direction) {
			this.column = col;
			this.direction = direction;
		}
	}

	private Directive directive;

}
