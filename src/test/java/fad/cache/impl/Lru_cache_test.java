package fad.cache.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The LRU caches of parsed documents that the XSLT views read files and URLs through. */
public class Lru_cache_test {
	/// clear waits for the lock that get and put hold
	@Test
	public void clear_takes_the_lock_of_get() throws Exception {
		SynchronizedLruCache<String, String> cache = new SynchronizedLruCache<>(2, key -> key);
		cache.clear();
		Thread clearing = new Thread(cache::clear);
		synchronized (cache) {
			clearing.start();
			while (clearing.isAlive() && clearing.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			assertEquals(Thread.State.BLOCKED, clearing.getState());
		}
		clearing.join();
	}
}
