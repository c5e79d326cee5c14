/*
 * Registry mapping cache types to caches, linked to one global coordinator and identified by a
 * string id.
 */
package fad.cache.api;

import fad.cache.impl.CacheType;
import fad.cache.impl.GlobalCacheCoordinator;

public interface CacheCoordinator {
	GlobalCacheCoordinator getGlobalCacheCoordinator();
	<KeyType, ValueType> Cache<KeyType, ValueType> getCache(CacheType<KeyType, ValueType> type);
	<KeyType, ValueType> void addCache(CacheType<KeyType, ValueType> type, Cache<KeyType, ValueType> cache); 
	String getId();
}
