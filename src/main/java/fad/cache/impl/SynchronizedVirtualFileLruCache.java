/*
 * Synchronized LRU cache keyed by Virtual_file that never treats an entry as changed, so entries
 * leave only through capacity eviction, invalidate or clear.
 */
package fad.cache.impl;

import fad.cache.api.CacheLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import galteza.io.Virtual_file;

public class SynchronizedVirtualFileLruCache<ValueType> extends SynchronizedLruCache<Virtual_file, ValueType> {

	
	private final Map<File, Long> lastModifications = new HashMap<>();

	public SynchronizedVirtualFileLruCache(int capacity, CacheLoader<Virtual_file, ValueType> loader) {
		super(capacity, loader);
	}


	@Override
	protected boolean onFileChanged(Virtual_file file) {
		return false;
	}


	@Override
	public void put(Virtual_file key, ValueType value) {
		// Plain delegation; no modification time is recorded.
		super.put(key, value);
	}
}
