/*
 * Bounded cache whose map reorders entries on access and drops the least recently used one once
 * the capacity is passed. A lookup first asks onFileChanged whether the key's source has changed
 * and drops a stale entry. A miss then calls the loader and stores any non-null result through
 * put, so subclass overrides of put also see loaded values. Removal through remove and capacity
 * eviction both notify the eviction handler when one is set.
 */
package fad.cache.impl;

import fad.cache.api.CacheLoader;
import fad.cache.api.EvictionEventHandler;
import fad.util.Assert;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<KeyType, ValueType> extends AbstractCache<KeyType, ValueType> {

	/**
	 * Counted in get: a hit when the map held a non-null value, and a miss otherwise, including
	 * failed loads.
	 */
	protected long hits;
	protected long misses;
	protected final Map<KeyType, ValueType> map;

	public LruCache(int capacity, CacheLoader<KeyType, ValueType> cacheLoader) {
		super(cacheLoader);
		this.map = new CacheHashMap(capacity);
	}
	
	public LruCache(int capacity, CacheLoader<KeyType, ValueType> loader, EvictionEventHandler<KeyType, ValueType> evictionHandler) {
		super(loader, evictionHandler);
		this.map = new CacheHashMap(capacity);
	}

	@Override
	public void clear()
	{
		map.clear();
	}

	@Override
	public void put(KeyType key, ValueType value) {
		map.put(key, value);
	}

	@Override
	public ValueType get(KeyType key) {
		return map.get(key);
	}
	
	
	/**
	 * Hook for subclasses: returning true marks the entry as stale, so get reloads it and an
	 * insertion may evict it.
	 */
	protected boolean onFileChanged(KeyType key) { return false; }

	@Override
	public void invalidate(KeyType key) {
		map.remove(key);
	}

	@Override
	public void invalidateAll(KeyType key) {
		
	}

	protected class CacheHashMap extends LinkedHashMap<KeyType, ValueType> {

		private int capacity;

		public CacheHashMap(int capacity) {
			// Create cache LinkedHashMap
			super(capacity, .75F, true);
			this.capacity = capacity;
		}

		// Return value corresponding to key, loading it on a miss

		public ValueType get(Object key) {
			KeyType k = (KeyType) key;
			if (LruCache.this.onFileChanged(k))
			{
				remove(k);
			}
			ValueType value = super.get(key);
			// A stored null value and an absent key both count as misses and trigger a load.
			if (value == null)
			{
				misses++;
				// Load failures are logged and yield null, so nothing is stored and null is
				// returned.
				try {
					value = cacheLoader.load(k);
				} catch(FileNotFoundException e) {
					Assert.debug(e.getMessage());
				} catch(IOException ioEx) {
					Assert.debug("LRU_cache i/o error for key %s", k);
				}
				if(value != null) {
					LruCache.this.put(k, value);
				}
			} else {
				hits++;
			}
			return value;
		}

		public ValueType remove(Object key) {
			KeyType k = (KeyType) key;
			ValueType value = super.remove(key);
			if (value != null && evictionEventHandler != null) {
				evictionEventHandler.onEviction(k, value);
			}
			return value;
		}

		// Evict eldest entry if faulted file changed or cache full

		@Override
		protected boolean removeEldestEntry(Map.Entry<KeyType, ValueType> eldest) {
			// Example: with capacity 2, inserting a third key makes size 3 > 2, so the head entry,
			// the least recently accessed, is evicted; an eldest entry whose source changed is
			// evicted even below capacity.
			boolean remove = (LruCache.this.onFileChanged(eldest.getKey()) || size() > capacity);
			KeyType key = eldest.getKey();
			ValueType value = eldest.getValue();

			if (remove && evictionEventHandler != null) {
				evictionEventHandler.onEviction(key, value);
			}

			return remove;
		}
	}
}
