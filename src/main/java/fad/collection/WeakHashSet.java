package fad.collection;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set backed by a {@link WeakHashMap}. Elements in the set will be garabage
 * collected when they are no long referenced.
 * 
 * @param <E>
 *            the element type for the set.
 */
@SuppressWarnings("serial")
public class WeakHashSet<E> extends AbstractSet<E> {
	public WeakHashSet() {
		super();
	}

	@Override
	public boolean add(E e) {
		return !backingMap.containsKey(e) && backingMap.put(e, null) == null;
	}

	public boolean addAll(Collection<? extends E> c) {
		boolean toReturn = false;

		for (E e : c) {
			// add(e) comes first so it runs for every element. With the operands swapped, || would
			// skip all adds after the first true.
			toReturn = add(e) || toReturn;
		}

		return toReturn;
	}

	@Override
	public Iterator<E> iterator() {
		return backingMap.keySet().iterator();
	}

	@Override
	public int size() {
		return backingMap.size();
	}

	/**
	 * Only the keys matter; every value stored is null.
	 */
	private final WeakHashMap<E, Object> backingMap = new WeakHashMap<E, Object>();
}
