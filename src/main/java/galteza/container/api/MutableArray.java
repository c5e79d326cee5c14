/*
 * Adds mutation to Array, plus a bulk append and asImmutable, which wraps the array in a nested
 * class that exposes only the read methods.
 */
package galteza.container.api;

import java.util.Iterator;

/**
 * Higher mutation to Array;
 */
public interface MutableArray<V> extends Array<V>{
	void append(final V v);
	/**
	 * Appends in the source's iteration order by calling the single-element append once per
	 * element.
	 */
	default void append(Iterable<V> array) {
		for(V each : array)
			append(each);
	}
	void replace(final int i, final V v);
	void insertAt(final int i, final V v);
	void clear();
	/**
	 * Returns a live view, not a copy: mutations made later through this array appear in the
	 * returned ImmutableArray.
	 */
	default ImmutableArray<V> asImmutable() {
		return new ToImmutableArrayContainer<V>(this);
	}
	static class ToImmutableArrayContainer<V> implements ImmutableArray<V> {
		private final MutableArray<V> backingContainer;
		public ToImmutableArrayContainer(MutableArray<V> backingContainer) {
			this.backingContainer = backingContainer;
		}
		@Override
		public V at(int i) {			
			return backingContainer.at(i);
		}
		@Override
		public int size() {
			return backingContainer.size();
		}
		@Override
		public int capacity() {
			return backingContainer.capacity();
		}
		@Override
		public Iterator<V> iterator() {
			return backingContainer.iterator();
		}
	}
}
