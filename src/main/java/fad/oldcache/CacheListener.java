package fad.oldcache;

import java.util.EventListener;

/**
 * Cache listeners implementing this interface can receive the following events:
 * <ul>
 * <li>notification of element additions and updates
 * <li>notification of element removals
 * </ul>
 */
public interface CacheListener extends EventListener
{

	/**
	 * Called after an element has been removed.
	 */
	void elementRemoved(Cache cache, CacheElement element);

	/**
	 * Called after an element has been put into a cache which did not previously contain it.
	 */
	void elementPut(Cache cache, CacheElement element) ;

	/**
	 * Called after an element has been put into the cache and the element already existed in the cache. This is thus an
	 * update.
	 * <p>
	 * The {@link Cache#put} method will block until this method returns.
	 */
	void elementUpdated(Cache cache, CacheElement element);

}
