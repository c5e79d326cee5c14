/*
 * LRU cache whose put, get, invalidate and clear each run while holding the cache's own monitor,
 * so a load on a miss also runs under that lock.
 */
package fad.cache.impl;

import fad.cache.api.CacheLoader;

public class SynchronizedLruCache<KeyType, ValueType> extends LruCache<KeyType, ValueType> {

	public SynchronizedLruCache(int capacity, CacheLoader<KeyType, ValueType> loader) {
		super(capacity, loader);
	}

	@Override
	public void put(KeyType key, ValueType value) {
		synchronized(this) {
			super.put(key, value);
		}
	}

	@Override
	public ValueType get(KeyType key) {
		synchronized(this) {
			return super.get(key);
		}
	}

	@Override
	public void invalidate(KeyType key) {
		synchronized(this) {
			super.invalidate(key);
		}
	}

	@Override
	public void clear() {
		synchronized(this) {
			super.clear();
		}
	}
	
	


	
}
