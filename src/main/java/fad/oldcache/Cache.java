package fad.oldcache;

import fad.lang.Entities;

import fusion.event.WeakEventListenerList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A named, size-bounded cache over a single store. Instances are created and registered through
 * Caches.
 */
public class Cache
{
	public enum CacheType
	{
		LRU_CACHE
	}

	private Object	name;

	/**
	 * storage implementation
	 */
	private AbstractStore	memoryStore;

	/**
	 * the max elements in memstore
	 */
	private int	maxElements;

	private long	maxLifeTime	= Long.MAX_VALUE;

	/**
	 * the max time we want to keep one element without request or put
	 */
	private long		maxIdleTime		= 50000;

	/**
	 * number of successful gets
	 */
	private int			hitCount;

	private Caches	cacheManager;

	private final WeakEventListenerList<CacheListener>	eventListeners		= new WeakEventListenerList<CacheListener>();

	/*
	 * protected constructor, caches are created through Caches
	 */
	protected Cache(int maxEntriesInMemory, CacheType type)
	{
		maxElements = maxEntriesInMemory;
		// A store is created only for LRU_CACHE, the enum's one constant.
		if(type == CacheType.LRU_CACHE)
		{
		  memoryStore = new LRUStore(this);	
		}
	}

	public long getMaxLifeTime()
	{
		return maxLifeTime;
	}

	/**
	 * Returns the max idle time for a cacheElement
	 * 
	 * @return the maximum idle time
	 */
	public long getMaxIdleTime()
	{
		return maxIdleTime;
	}

	/**
	 * Sets the max idle time of an element
	 * 
	 * @param maxIdleTime
	 */
	public void setMaxIdleTime(int maxIdleTime)
	{
		this.maxIdleTime = maxIdleTime;
	}

	/**
	 * Removes all cached items from the cache.
	 */
	public void clear()
	{
		// Held elements survive this, because AbstractStore.clear skips them.
		memoryStore.clear();
	}

	protected void dispose()
	{
		memoryStore.dispose();
		// Once this has run, evictInvalidEntries returns early.
		memoryStore = null;
	}

	public String toXml()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>");
		sb.append("<cache>");

		Object[] keys = keys();
		for (Object object : keys)
		{
			// Read from the store's map, so dumping neither counts as use nor removes
			// dismiss-on-request elements. Null is skipped because the key may be gone since the
			// keys snapshot was taken.
			CacheElement elem = memoryStore.getMap().get(object);
			if (elem == null) continue;

			// Times are rendered at second precision in the JVM default time zone.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sb.append("<element");
			sb.append(" key=\"");
			// Key text and formatted times are escaped before being placed in XML attribute
			// values.
			sb.append(Entities.XML.escape(elem.getKey().toString()));
			sb.append("\"");
			sb.append(" hitCount=\"");
			sb.append(elem.getHitCount());
			sb.append("\"");
			sb.append(" creationTime=\"");
			sb.append(Entities.XML.escape(format.format(new Date(elem.getCreationTime()))));
			sb.append("\"");
			sb.append(" lastAccess=\"");
			sb.append(Entities.XML.escape(format.format(new Date(elem.getLastAccessTime()))));
			sb.append("\"/>");
		}
		sb.append("</cache>");
		return sb.toString();
	}
	
	
	public final String toString()
	{
		StringBuffer dump = new StringBuffer();
		dump.append("[").append(" name = ").append(getName()).append(" maxElementsInMemory = ").append(getMaxElements())
				.append(" hitCount = ").append(hitCount).append(" ]");

		return dump.toString();
	}
			

	protected void initialize()
	{
	}

	/**
	 * Returns the cache name.
	 */
	public Object getName()
	{
		return name;
	}

	public CacheElement put(Object key, Object value)
	{
		CacheElement element = new CacheElement(key, value, this);
		put(element);
		return element;
	}

	public void remove(Object key)
	{
		memoryStore.remove(key);
	}

	public void evict(Object key)
	{
		memoryStore.evict(key);
	}

	protected void put(CacheElement element)
	{
		if (element == null) { throw new java.lang.IllegalArgumentException("Element cannot be null"); }

		// The store returns the element previously held under the same key. Whether one comes back
		// decides between the update and put notifications.
		CacheElement oldElement = memoryStore.put(element);

		if (oldElement != null)
		{
			// The replaced element is disposed before listeners hear of the update.
			oldElement.dispose();
			notifyElementUpdated(element);
		}
		else
		{
			notifyElementPut(element);
		}
	}

	private final void notifyElementPut(CacheElement element)
	{
		for (CacheListener listener : eventListeners)
		{
			listener.elementPut(this, element);
		}
	}

	private final void notifyElementUpdated(CacheElement element)
	{
		for (CacheListener listener : eventListeners)
		{
			listener.elementUpdated(this, element);
		}
	}

	public final void addCacheListener(CacheListener listener)
	{
		if (listener == null) { return; }
		eventListeners.add(listener);
	}

	public final void removeCacheListener(CacheListener listener)
	{
		eventListeners.remove(listener);
	}

	/**
	 * Gets the size attribute of the Cache object
	 * 
	 * @return the size value
	 */
	public int getSize()
	{
		return memoryStore.getSize();
	}

	/**
	 * Returns true if an element is stored for that key. Counts as a request for the element.
	 */
	public boolean isElementAvailable(Object key)
	{
		// Goes through get, so checking raises hitCount, updates the element's statistics, and can
		// remove a dismiss-on-request element.
		return get(key) != null;
	}

	/**
	 * Gets the containing the value object or <code>null</code> if no value was previously put into the cache or the cache entry was
	 * evicted or expired.
	 * 
	 * @param key
	 *            the key whose associated value is to be returned
	 * @return the value object to which this cache maps the specified key, or <code>null</code> if the map contains no mapping for this
	 *         key
	 */
	public Object getValue(Object key)
	{
		CacheElement element = get(key);
		if (element != null)
		{
			return element.getValue();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gets an element from the cache, without updating Element statistics.
	 * 
	 * @param key
	 * @return the element, or null, if it does not exist.
	 */
	public CacheElement getQuiet(Object key)
	{
		return memoryStore.getQuiet(key);
	}

	/**
	 * Evicts invalid entries
	 * 
	 */
	public void evictInvalidEntries()
	{
		// object reference free !
		if (memoryStore == null) return;

		// When the LRU store is over its limit, all non-held entries are dropped first.
		// Afterwards, each remaining expired entry is passed to evict.
		if (memoryStore instanceof LRUStore && memoryStore.isFull()) ((LRUStore)memoryStore).evictInvalidEntries();			
		
		Object[] keys = new Object[]{};
		// Keys are taken as a snapshot array, so evicting inside the loop cannot disturb the
		// iteration.
		for (Object key : memoryStore.keys())
		{
			// Read from the store's map, as getQuiet would remove dismiss-on-request elements.
			CacheElement element = memoryStore.getMap().get(key);
			if (element != null && element.isExpired()) evict(key);
		}
		keys = null;		

	}

	public CacheElement get(Object key)
	{
		CacheElement element = memoryStore.get(key);
		if (element != null)
		{
			// Counts successful lookups for the whole cache, separately from each element's own
			// hit count.
			hitCount += 1;
			return element;
		}
		return null;
	}

	/**
	 * Gets the maxEntries attribute of the Cache object
	 * 
	 * @return the maxEntries value
	 */
	public int getMaxElements()
	{
		return maxElements;
	}

	protected void setCacheManager(Caches caches)
	{
		cacheManager = caches;
	}

	public Caches getCacheManager()
	{
		return cacheManager;
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public void setName(Object name)
	{
		this.name = name;
	}
	
	public Object[] keys()
	{
		return this.memoryStore.keys();
	}

}
