package fad.oldcache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Store backed by an access-ordered LinkedHashMap that drops least recently used entries once the
 * cache limit is exceeded.
 */
public class LRUStore extends AbstractStore
{
	
	public LRUStore(Cache cache)
	{
		super(cache);
	}	

	@Override
	protected Map<Object, CacheElement> createMap() 
	{
	  return new LRUCache();	
	}

	  
	/**
	   * Removes all CacheElements that are not held
	   */
	  protected void evictInvalidEntries()
	  {
		Map<Object, CacheElement> map = getMap();
	    // only when the map holds at least five entries
	    if (map.size() / 5 > 0)
	    {
	      // Keys are collected first and removed afterwards, so the map is never modified while
	      // its entry set is being iterated.
	      List excludeEntries = new ArrayList();
	      // phase 1.) collect the keys of entries that are not held
	      for (Iterator iter = map.entrySet().iterator(); iter.hasNext();)
	      {
	        Map.Entry entry = (Map.Entry) iter.next();
	        CacheElement element = (CacheElement) entry.getValue();

	        if (element.getProperty(CacheElement.HOLD_PROPERTY) == null)
	        {
	          excludeEntries.add(entry.getKey());
	        }
	      }

	      // phase 2.) remove them
	      for (Iterator iter = excludeEntries.iterator(); iter.hasNext();)
	      {
	        Object key =    iter.next();
	        remove(key);
	      }
	    }
	  }
	       
	  
	// access-ordered map that drops the eldest entry when the store is full
	public class LRUCache extends LinkedHashMap<Object, CacheElement> 
	{

		private static final int INITIAL_CAPACITY = 125;

		private static final float GROWTH_FACTOR = 0.75F;	

		/**
		 * An LRU cache with a small initial capacity.
		 */
		public LRUCache()
		{
			// True selects access order, so each get moves an entry to the tail and the eldest
			// entry is the least recently accessed.
			super(INITIAL_CAPACITY, GROWTH_FACTOR, true);
		}

		/** {@inheritDoc} */
		protected boolean removeEldestEntry(Map.Entry eldest)
		{
			// LinkedHashMap calls this after each insertion, and returning true drops the eldest
			// entry.
			CacheElement value = (CacheElement) (eldest.getValue());
			return removeLeastRecentlyUsedElement(value);
		}

		/**
		 * @param element
		 * @return true if element should be removed
		 */
		private boolean removeLeastRecentlyUsedElement(CacheElement element)
		{
			boolean success = false;
			// At most one entry is dropped per insertion. If the eldest entry is held, nothing is
			// dropped and the map stays above the limit.
			if (isFull() && element.getProperty(CacheElement.HOLD_PROPERTY) == null)
			{
				success = true;
			}
			return success;
		}
	}

}
