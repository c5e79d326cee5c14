/*
 * Base cache that holds the loader used on misses and an optional eviction handler for subclasses
 * to notify.
 */
package fad.cache.impl;

import fad.cache.api.Cache;
import fad.cache.api.CacheLoader;
import fad.cache.api.EvictionEventHandler;

public abstract class AbstractCache<KeyType, ValueType> implements Cache<KeyType, ValueType> {
	protected final CacheLoader<KeyType, ValueType> cacheLoader;
	protected final EvictionEventHandler<KeyType, ValueType> evictionEventHandler;
	
	public AbstractCache(CacheLoader<KeyType, ValueType> cacheLoader) {
		this.cacheLoader = cacheLoader;
		// No handler is set, so subclasses must check for null before notifying.
		this.evictionEventHandler = null;
	}
	
	public AbstractCache(CacheLoader<KeyType, ValueType> cacheLoader, EvictionEventHandler<KeyType, ValueType> evictionEventHandler) {
		this.cacheLoader = cacheLoader;
		this.evictionEventHandler = evictionEventHandler;
	}
	
	@Override
	public CacheLoader<KeyType, ValueType> getCacheLoader() {
		return cacheLoader;
	}
	
	public EvictionEventHandler<KeyType, ValueType> getEvictionEventHandler() {
		return evictionEventHandler;
	}
}
