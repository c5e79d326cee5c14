/*
 * Mutable map contract with factories backed by java.util maps, plus asImmutable, which wraps the
 * map in a nested read-only view that forwards each read to it.
 */
package galteza.container.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.Function;

import galteza.container.FluentIterable;
import galteza.container.adapter.JcfMapAdapter;

/**
 * 可变映射抽象;
 */
public interface MutableMap<K,V> extends Map<K,V> {
	V insert(final K k,final V v);
	V emplace(final K k,final Function<? super K, ? extends V> c);
	void clear();
	/**
	 * Backed by a HashMap, so keys() and values() follow no particular order.
	 */
	static <K,V> MutableMap<K, V> newMutableMap() {
		return new JcfMapAdapter<>(new HashMap<K,V>());
	}
	/**
	 * Maps each element to its iteration position. A repeated element keeps its first slot in
	 * LinkedHashMap order but takes the later index, so [a, b, a] gives a=2, b=1 and size 2.
	 */
	static <V> MutableMap<V, Integer> mutable_index_map_of(Iterable<V> array) {		
		int i=0;
		final MutableMap<V, Integer> outMap = new JcfMapAdapter<>(new LinkedHashMap<V,Integer>());
		for(V eachV: array) {
			outMap.insert(eachV, i++);
		}
		return outMap;
	}
	/**
	 * The view reflects any later changes to this map.
	 */
	default ImmutableMap<K, V> asImmutable() {
		return new ToImmutableArrayContainer<>(this);
	}
	static class ToImmutableArrayContainer <K,V> implements ImmutableMap<K, V> {
		private final MutableMap<K, V> mutableBackingMap;
		public ToImmutableArrayContainer(MutableMap<K, V> mutableBackingMap) {
			this.mutableBackingMap = mutableBackingMap;
		}
		@Override
		public V at(Object index) throws IllegalArgumentException {			
			return mutableBackingMap.at(index);
		}
		@Override
		public FluentIterable<V> values() {			
			return mutableBackingMap.values();
		}
		@Override
		public FluentIterable<K> keys() {
			return mutableBackingMap.keys();
		}
		@Override
		public int size() {			
			return mutableBackingMap.size();
		}
		@Override
		public int capacity() {			
			return mutableBackingMap.capacity();
		}		
	}
}
