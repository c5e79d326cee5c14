package fad.collection;

import java.util.Map;

/**
 * A bidirectional Map (aka one to one Map) where
 * iterating through the set of the entries (pairs of keys and values) is NOT required
 *
 * A bidirectional one to one map restricts both the key and values to be unique,
 * hence they can form the same domain, while the mapping operation can be
 * seen as the function and the so called inverse mapping operation can be 
 * seen as its inverse.
 *
 */
public interface BidirectionalMap<K, V> {
	
	/**
	 * Obtains the value associated with the given key.
	 *
	 * If such a key doesn't exist, then it should return null. 
	 */
	public V findValue(final K key);

	/**
	 * Obtains the key associated with the given value.
	 *
	 * If such a value doesn't exist, then it should return null. 
	 */
	public K findKey(final V value);

	/**
	 * Associates the given value with a key,
	 * which is the value currently being associated by the given value.
	 *
	 * Likewise associates the given key with the value,
	 * which is the key currently has
	 *
	 *
	 * If both the key and value already existed, these two mappings
	 * should be merged into one. Both key and value will be associated with
	 * eachother.
	 *
	 * If only the key previously existed, and its value update will 
	 * associate the key with the new value.
	 *
	 * If only the value previously existed, the key will be associated with the
	 * new value and the value will be associated with the new key.
	 *
	 * If neither the key and value existed, then they will associated with eachother.
	 *
	 * @return true if this map did not already contain the specified mapping.
	 */
	public boolean put(final K key, final V value);

	/**
	 * Removes the value associated with this key
	 *
	 * @return the removed value
	 *
	 */
	public V removeKey(final K key);

	/**
	 * Removes the key associated with this value
	 *
	 * @return the removed key
	 *
	 */
	public K removeValue(final V value);

	/**
	 * Obtains the current number of mappings
	 */
	public int size();

	/**
	 * Clears all of the mappings from this map.
	 *
	 */
	public void clear();
	
	/**
	 * Converts this bidirectional map to a key-to-value map
	 */
	public Map<K, V> toMap();

}
