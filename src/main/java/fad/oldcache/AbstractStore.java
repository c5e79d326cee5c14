/*
 * Holds a cache's elements in a map that a subclass supplies through createMap, wrapped as
 * synchronized and created on first use. The owning Cache forwards its calls here. get updates an
 * element's access statistics and getQuiet does not. Both then drop elements marked
 * dismiss-on-request, so such an element is returned only once.
 */
package fad.oldcache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AbstractStore
{
	protected Cache cache;

	private Map<Object, CacheElement> map;

	public AbstractStore(Cache cache)
	{
		this.cache = cache;
	}

	protected void dispose()
	{
		clear();
		cache = null;
	}

	public Map<Object, CacheElement> getMap()
	{
		if (map == null)
			map = Collections.synchronizedMap(createMap());
		return map;
	}

	protected boolean isFull()
	{
		// Strictly greater than the limit, so a cache with 150 maximum counts as full only at 151
		// entries.
		return getMap().size() > cache.getMaxElements();
	}

	protected int getSize()
	{
		return getMap().size();
	}

	protected void clear()
	{
		Iterator it = getMap().values().iterator();		
		while (it.hasNext())
		{
			CacheElement elem = (CacheElement) it.next();
			// held elements survive a clear
			if (elem.getProperty(CacheElement.HOLD_PROPERTY) != null) continue;			
			// Removal goes through the iterator, so entries can be dropped while iterating.
			it.remove();

		}
	}

	public boolean containsKey(Object key)
	{
		return getMap().containsKey(key);
	}

	public CacheElement put(CacheElement element)
	{
		CacheElement oldValue = null;
		if (element != null)
		{
			// The replaced element for the same key is returned, so Cache can dispose it and
			// report an update instead of a put.
			oldValue = getMap().put(element.getKey(), element);
			doPut(element);
		}
		return oldValue;
	}

	public void evict(Object key)
	{
		CacheElement element = getMap().get(key);
		if (element == null || element.getValue() == null)
			return;
		// Only the access statistics change here; the element stays in the map.
		element.updateStatistics();

	}

	public CacheElement remove(Object key)
	{
		CacheElement element = getMap().remove(key);
		if (element != null) return element;
		return null;
	}

	protected abstract Map<Object, CacheElement> createMap();

	public void doPut(CacheElement element)
	{
		return;
	}

	/**
	 * Updates the access statistics of the element.
	 * 
	 * @param element
	 */
	protected void updateStatistics(CacheElement element)
	{
		element.updateStatistics();
	}

	public Object[] keys()
	{
		return getMap().keySet().toArray(new Object[getMap().size()]);
	}

	public CacheElement getQuiet(Object key)
	{
		CacheElement element = getMap().get(key);
		if (element != null && element.isDismissOnRequestEnabled())
		{
			remove(key);
		}
		return element;
	}

	public CacheElement get(Object key)
	{
		CacheElement element = getMap().get(key);
		if (element != null)
		{
			updateStatistics(element);
		}
		if (element != null && element.isDismissOnRequestEnabled())
			remove(key);
		return element;
	}

	protected Map<Object, CacheElement> createUsedMap()
	{
		return new HashMap<Object, CacheElement>();
	}

}
