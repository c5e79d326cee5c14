/*
 * Named coordinator that holds its own caches and falls back to its global coordinator for cache
 * types it has not registered.
 */
package fad.cache.impl;

import fad.cache.api.Cache;

public class LocalCacheCoordinator extends AbstractCacheCoordinator {

	private final GlobalCacheCoordinator globalCacheCoordinator;
	private final String id;
	
	
	protected LocalCacheCoordinator(GlobalCacheCoordinator globalCacheCoordinator, String id) {
		this.globalCacheCoordinator = globalCacheCoordinator;
		this.id = id;
	}
	
	@Override
	public GlobalCacheCoordinator getGlobalCacheCoordinator() {
		return globalCacheCoordinator;
	}

	
	@Override
	public <KeyType, ValueType> Cache<KeyType, ValueType> getCache(CacheType<KeyType, ValueType> type) {
		Cache<KeyType, ValueType> cache = super.getCache(type);
		// Example: if only the global coordinator holds FILE_2_XML_DOCUMENT, the local lookup
		// finds nothing and the global cache is returned; a local registration for that type would
		// shadow it.
		if (cache == null && globalCacheCoordinator != null) {
			cache = globalCacheCoordinator.getCache(type);
		}
		return cache;
	}


	@Override
	public String getId() {
		return id;
	}

	
}
