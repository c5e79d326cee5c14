/*
 * File-keyed synchronized LRU cache that reloads a file when its modification time is later than
 * the one recorded when it was stored.
 */
package fad.cache.impl;

import fad.cache.api.CacheLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SynchronizedFileLruCache<ValueType> extends SynchronizedLruCache<File, ValueType> {

	
	private final Map<File, Long> lastModifications = new HashMap<>();

	public SynchronizedFileLruCache(int capacity, CacheLoader<File, ValueType> loader) {
		super(capacity, loader);
	}


	@Override
	protected boolean onFileChanged(File file) {
		// Example: a file stored at time 1000 and later modified to 2000 gives 2000 > 1000, so get
		// drops and reloads it and put records 2000.
		return ( lastModifications.containsKey(file) && file.lastModified() > lastModifications.get(file) );
	}


	@Override
	public void put(File key, ValueType value) {
		super.put(key, value);
		// Drops the times of entries that left the cache (evicted, invalidated or cleared).
		lastModifications.keySet().retainAll(map.keySet());
		lastModifications.put(key, key.lastModified());
	}
	
	

}
