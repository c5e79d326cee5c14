package galteza.core;

import java.util.Comparator;

import galteza.core.ints.Int2ObjectFunction;
import galteza.core.longs.Long2ObjectFunction;

/**
 * Order relation used for comparing and for binary searching in array-like models.
 * 
 * <ul>
 * <li>By default instances are ordered by their identity hash code, see
 * {@link #identifyCode(Object)}.
 * <li>{@link NaturalSortOrder} uses the natural order of {@link Comparable} objects.
 * <li>{@link #from(Comparator)} delegates the comparison to a {@link Comparator}.
 * </ul>
 * 
 * @param <I>
 *            impact of compare algorithm
 */
public class SortOrder<I> implements Comparator<I> {

	/**
	 * compare algorithm that uses the natural order of the instantiating objects that must
	 * implement comparable.
	 * 
	 * @param <I>
	 *            impact of the table
	 */
	public static final class NaturalSortOrder<I> extends SortOrder<Comparable<I>> {

		/**
		 * that cast will fail if {@code first} does not implement compare or if {@code second} does
		 * not hold to type of {@code first}
		 * 
		 * @throws ClassCastException
		 */
		@Override
		@SuppressWarnings("unchecked")
		public int compare(Comparable first, Comparable second) {
			// A null first argument throws NullPointerException before compareTo runs.
			return first.compareTo(second);
		}
	}

	/**
	 * utility method for instantiating comparable objects
	 */
	@SuppressWarnings("rawtypes")
	public final static <T> SortOrder naturalSortOrder() {
		return new NaturalSortOrder<T>();
	}

	/**
	 * Creates a {@link SortOrder} that delegates all comparisons to the given comparator.
	 */
	@SuppressWarnings("rawtypes")
	public static <T> SortOrder from(Comparator<T> comparator) {
		return new ComparatorSortOrder<T>(comparator);
	}

	/**
	 * Identical references compare as 0. Any other pair is ordered by identityCode, and the
	 * smaller code sorts first.
	 */
	@Override
	public int compare(I o1, I o2) {
		if (o1 == o2) {
			return 0;
		}
		else if (identifyCode(o1) < identifyCode(o2)) {
			return -1;
		}
		else if (identifyCode(o1) > identifyCode(o2)) {
			return 1;
		}
		else {
			return 0;
		}
	}

	// -----------------------------------------------------------------------------------
	//
	// Internal logic
	//
	// -----------------------------------------------------------------------------------

	protected int identifyCode(Object object) {
		return System.identityHashCode(object);
	}

	protected static enum BinSearchReturn {

		/**
		 * if matching is not sure, then this will return the lower bound of the search wanted
		 * equals
		 */
		LOWER_BOUND,
		/**
		 * if matching is not sure, then this will return the upper bound of the search wanted equals
		 */
		UPPER_BOUND,
		/**
		 * for multiple matching will return the first occurrence of the equal element
		 */
		FIRST_OCCURRENCE;
	}

	/**
	 * Search key in a model
	 * 
	 * @param fromInclusive
	 *            the beginning of the user-defined search range that should be considered as input
	 * @param toInclusive
	 *            the end of the user-defined search range that should be considered as input
	 * @param key
	 *            that should be searched
	 * @param model
	 *            array-like where the search happens
	 * @return the index of an equal element or an insertion point
	 */
	public final int binsearch(int fromInclusive, int toInclusive, I key,
			final Int2ObjectFunction<I> model) {
		// The range searched is fromInclusive up to toInclusive - 1, so toInclusive acts as an
		// exclusive end; from == to searches nothing.
		int beginInclusive = fromInclusive;
		int endExclusive = toInclusive - 1;
		int mid;
		int according;
		while (beginInclusive <= endExclusive) {
			// The unsigned shift keeps mid non-negative even when the sum of two non-negative ints
			// overflows.
			mid = (beginInclusive + endExclusive) >>> 1;
			according = compare(model.apply(mid), key);
			if (according < 0) {
				beginInclusive = mid + 1;
			}
			else if (according > 0) {
				endExclusive = mid - 1;
			}
			else {
				// With duplicate keys this may be any equal index, not necessarily the first.
				return mid;
			}
		}
		// A miss returns -(insertionPoint + 1), which is always negative; a key belonging before
		// index 3 gives -4.
		return -(beginInclusive + 1);
	}

	/**
	 * Returns the first index in the range whose element is not less than {@code pivot}.
	 */
	@SuppressWarnings("unused")
	public final long lowerBound(long fromInclusive, long toInclusive, I pivot,
			final Long2ObjectFunction<I> model) {
		// The range is fromInclusive up to toInclusive - 1. If every element is less than pivot
		// the result is toInclusive; an empty range gives fromInclusive.
		long beginInclusive = fromInclusive;
		long endExclusive = toInclusive - 1;
		long middleIndex;

		while (beginInclusive <= endExclusive) {
			middleIndex = (beginInclusive + endExclusive) >>> 1;
			if (compare(model.apply(middleIndex), pivot) < 0) {
				beginInclusive = middleIndex + 1;
				continue;
			}

			// Equal elements also move the end left, so the first of a run of equal elements is
			// found.
			endExclusive = middleIndex - 1;
		}
		return endExclusive + 1;
	}

	/**
	 * Returns the last index in the range whose element is not greater than {@code pivot}.
	 */
	public final long upperBound(long fromInclusive, long toInclusive, I pivot,
			final Long2ObjectFunction<I> model) {
		long beginInclusive = fromInclusive;
		long endExclusive = toInclusive - 1;
		long middleIndex;

		while (beginInclusive <= endExclusive) {
			// Adding half the distance to begin avoids overflowing the sum of the two bounds.
			middleIndex = beginInclusive + (((endExclusive - beginInclusive) >>> 1));
			if (compare(model.apply(middleIndex), pivot) > 0) {
				endExclusive = middleIndex - 1;
			}
			else {
				// Equal elements move the begin right, so the last of a run of equal elements is
				// found.
				beginInclusive = middleIndex + 1;
			}
		}
		// If no element is <= pivot, the result is fromInclusive - 1.
		return beginInclusive - 1;
	}

	/**
	 * Search key in a model
	 * 
	 * @return the index of an equal element or an insertion point
	 */
	public final long binsearch(long fromInclusive, long toExclusive, I key,
			final Long2ObjectFunction<I> model) {
		return binsearch(fromInclusive, toExclusive, key, model, BinSearchReturn.FIRST_OCCURRENCE);
	}

	/**
	 * Search key in a array-like func
	 * 
	 * @param fromInclusive
	 *            the beginning of the user-defined search range that should be considered as input
	 * @param toInclusive
	 *            the end of the user-defined search range that should be considered as input
	 * @param key
	 *            that should be searched
	 * @param model
	 *            array-like where the search happens
	 * @param binSearchReturn
	 *            return mode, currently not evaluated
	 * @return the index of an equal element or an insertion point
	 */
	private final long binsearch(long fromInclusive, long toInclusive, I key,
			final Long2ObjectFunction<I> model, BinSearchReturn binSearchReturn) {
		long beginInclusive = fromInclusive;
		long endExclusive = toInclusive - 1;
		long mid = -1;
		int according;
		while (beginInclusive <= endExclusive) {
			mid = (beginInclusive + endExclusive) >>> 1;
			according = compare(model.apply(mid), key);
			if (according < 0) {
				beginInclusive = mid + 1;
			}
			else if (according > 0) {
				endExclusive = mid - 1;
			}
			else {
				return mid;
			}
		}
		// As in the int variant: -(insertionPoint + 1) on a miss, and -(fromInclusive + 1) for an
		// empty range.
		return -(beginInclusive + 1);
	}

}
