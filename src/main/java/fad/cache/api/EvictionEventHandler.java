/*
 * Receives the key and value of an entry that a cache has evicted.
 */
package fad.cache.api;

public interface EvictionEventHandler<KeyType, ValueType> {
	void onEviction(KeyType key, ValueType value);
}
