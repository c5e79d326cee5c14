/*
 * Generic key-value cache with a loader for misses, per-key invalidation and clearing.
 */
package fad.cache.api;

public interface Cache<KeyType, ValueType> {
	CacheLoader<KeyType, ValueType> getCacheLoader();
	void put(KeyType key, ValueType value);
	ValueType get(KeyType key);
	void invalidate(KeyType key);
	void invalidateAll(KeyType key);
	void clear();
}
