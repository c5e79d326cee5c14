/*
 * Read-only map; immutable_index_map_of returns a read-only view of the element-to-position map
 * built by MutableMap.mutable_index_map_of.
 */
package galteza.container.api;

public interface ImmutableMap<K,V> extends Map<K, V>{
	static <V> ImmutableMap<V, Integer> immutable_index_map_of(Iterable<V> array) {		
		return MutableMap.mutable_index_map_of(array).asImmutable();
	}
}
