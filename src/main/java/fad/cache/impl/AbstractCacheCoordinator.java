/*
 * Keeps a map from cache type to cache for a coordinator. Lookup, registration and clearing all
 * take the same lock, so concurrent callers see a consistent map.
 */
package fad.cache.impl;

import fad.cache.api.Cache;
import fad.cache.api.CacheCoordinator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractCacheCoordinator implements CacheCoordinator {

	private Lock lockObject = new ReentrantLock();
	private Map<CacheType, Cache> caches = new HashMap<>();

	@SuppressWarnings("unchecked")
	@Override
	public <KeyType, ValueType> Cache<KeyType, ValueType> getCache(CacheType<KeyType, ValueType> type) {
		lockObject.lock();
		try {
			return caches.get(type);
		} finally {
			lockObject.unlock();
		}
	}
	
	@Override
	public <KeyType, ValueType> void addCache(CacheType<KeyType, ValueType> type, Cache<KeyType, ValueType> cache) {
		try {
			lockObject.lock();
			// The first registration wins: adding a cache for a type that is already present is
			// ignored.
			if (!caches.containsKey(type)) {
				caches.put(type, cache);
			}
		} finally {
			lockObject.unlock();
		}
	}

	public void clearAll() {
		lockObject.lock();
		try {
			// Empties every registered cache but leaves each one registered.
			for (Cache c : caches.values()) {
				c.clear();
			}
		} finally {
			lockObject.unlock();
		}
	}
	
}
