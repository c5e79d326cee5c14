/*
 * URL-keyed synchronized LRU cache that reloads an entry when the URL reports a modification time
 * later than the one recorded at put.
 */
package fad.cache.impl;

import fad.cache.api.CacheLoader;
import fad.util.Assert;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class SynchronizedUrlLruCache<ValueType> extends SynchronizedLruCache<URL, ValueType> {

	
	private final Map<URL, Long> lastModifications = new HashMap<>();

	public SynchronizedUrlLruCache(int capacity, CacheLoader<URL, ValueType> loader) {
		super(capacity, loader);
	}

	/**
	 * Opens a connection to read the last-modified value and disconnects HTTP connections
	 * afterwards; an IOException is logged and gives -1.
	 */
	private long getLastModified(URL url) {
		try {
			URLConnection connection = url.openConnection();
			try {
				return connection.getLastModified();
			} finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		} catch (IOException ioEx) {
			Assert.debug(ioEx);
			return -1;
		}
	}

	@Override
	protected boolean onFileChanged(URL file) {
		// Each check opens a connection. A -1 recorded after a failed read is lower than the zero
		// or positive value a successful read returns, so the next successful check marks the
		// entry as changed.
		return ( lastModifications.containsKey(file) && getLastModified(file) > lastModifications.get(file) );
	}


	@Override
	public void put(URL key, ValueType value) {
		super.put(key, value);
		// Drops the times of entries that left the cache (evicted, invalidated or cleared).
		lastModifications.keySet().retainAll(map.keySet());
		lastModifications.put(key,getLastModified(key));
	}
	
	

}
