package fad.cache.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The LRU caches of parsed documents that the XSLT views read files and URLs through. */
public class Lru_cache_test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/// three files through a cache of two keep the modification times of the two cached ones only
	@Test
	public void times_of_evicted_files_leave_with_them() throws Exception {
		SynchronizedFileLruCache<String> cache = new SynchronizedFileLruCache<>(2, File::getName);
		for (int i = 0; i < 3; i++) {
			cache.get(tmp.newFile("f" + i + ".xml"));
		}
		Field times = SynchronizedFileLruCache.class.getDeclaredField("lastModifications");
		times.setAccessible(true);
		assertEquals(2, ((Map<?, ?>) times.get(cache)).size());
	}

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
