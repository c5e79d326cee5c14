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
		return caches.get(type);
	}
	
	/**
	 * The first cache registered for a type is kept, and later registrations of the same type are
	 * ignored.
	 */
	@Override
	public <KeyType, ValueType> void addCache(CacheType<KeyType, ValueType> type, Cache<KeyType, ValueType> cache) {
		if (!caches.containsKey(type)) {
			try {
				lockObject.lock();
				caches.put(type, cache);
			} finally {
				lockObject.unlock();
			}
		}
	}

	/**
	 * Empties every registered cache but keeps all registrations.
	 */
	public void clearAll() {
		for (Cache c : caches.values()) {
			c.clear();
		}
	}
	
}
