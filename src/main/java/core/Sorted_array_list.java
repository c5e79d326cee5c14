/*
 * Keeps items ordered by a required comparator inside a synchronized ArrayList and puts each new
 * item at its binary-search position. add and the search lock the list itself, which is the mutex
 * Collections.synchronizedList uses, so search and insert run as one step against other list
 * calls. Removal and contains scan with equals rather than the comparator.
 */
package core;

import fusion.lang.Assert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sorted_array_list<V> {

	private final Comparator<V> comparator;


	private final List<V> array =
			Collections.synchronizedList(new ArrayList<V>());

	public Sorted_array_list (final Comparator<V> comparator) {
		this.comparator = Assert.checkNotNull(comparator);
	}

	public int add (final V item) {
		synchronized(array) {
		// binarySearch returns the match index, or -(insertion point)-1 when the item is absent.
		// For [10,20,30], adding 25 gives -3, so the item goes to index 2. An equal item is
		// inserted at the found match's position, ahead of it.
		final int index = binsearch(array, item, comparator);
        final int index_of_item;
        if (index < 0) {
        	index_of_item = -(index + 1);
        } else {
        	index_of_item = index;
        }
        array.add(index_of_item, item);
        return index_of_item;
		}
	}

	public V get (final int index) {
		return array.get(index);
	}

	public boolean contains (final Object item) {
		return array.contains(item);
	}

	public void remove (final Object item) {
		array.remove(item);
	}


	public boolean remove (final int index) {
		if (index >= 0 && index < array.size()) {
			array.remove(index);
			return true;
		}
		return false;
	}

	/**
	 * The result is negative when the item is absent and encodes the insertion point as in add;
	 * the lookup relies on the list still being sorted.
	 */
	public int index_of (final V item) {
		return binsearch(array, item, comparator);
	}

	private int binsearch (final List<V> list,
			               final V item,
			               final Comparator<V> comparator) {
		synchronized(list) {
			return Collections.binarySearch(list, item, this.comparator);
		}
	}

	public Comparator<V> comparator() {
		return comparator;
	}


	/**
	 * Always throws; index_of provides the comparator-based lookup.
	 */
	public int indexOf (Object ignored) {
		throw new UnsupportedOperationException();
	}

	public void addAll (Collection<V> items) {
		for (final V item : items) {
			add(item);
		}
	}

	public int size() {
		return array.size();
	}

	public void clear() {
		array.clear();
	}

	/**
	 * Returns the live list, not a copy. Inserting through it out of order breaks later binary
	 * searches, and iterating it requires holding its lock.
	 */
	public List<V> backed_array_list() {
		return array;
	}

}
