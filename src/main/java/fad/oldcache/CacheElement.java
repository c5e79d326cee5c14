package fad.oldcache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A keyed value carrying creation time, last access time, hit count and free-form properties.
 * Equality and hash use the key only.
 */
public class CacheElement
{
	/**
	 * Any non-null value under this property makes the element survive clear, bulk LRU eviction
	 * and eldest-entry eviction.
	 */
	public static final String HOLD_PROPERTY = "__hold_property__";
	
	/**
	 * The cache key for this element.
	 */
	private Object	key;

	/**
	 * The actual value stored in the cache.
	 */
	private Object	value;

	/**
	 * The time the element was created
	 */
	private long			creationTime;

	/**
	 * The time the element was last accessed
	 */
	private long			lastAccessTime;

	/**
	 * Number of times the element has been accessed
	 */
	private int				hitCount;

	/**
	 * When set, the element is removed from its store on its next get or getQuiet.
	 */
	private boolean	 dismissOnRequest =false;

	/**
	 * The cache
	 */
	private Cache				cache;

	private HashMap properties = new HashMap();

	/**
	 * Constructs an element from a key and a value
	 */
	protected CacheElement(Object key, Object value, Cache cache)
	{
		// A null key is rejected because hashCode and equals dereference it.
		if (key == null)
		{
			throw new IllegalArgumentException("key must not be null");
		}

		this.key = key;
		this.value = value;
		this.cache = cache;
		this.creationTime = System.currentTimeMillis();

		// A new element starts with last access equal to creation time and zero hits.
		this.lastAccessTime = creationTime;
		this.hitCount = 0;
	}
		
	public Object getProperty(Object key)
	{
		return properties.get(key);
	}
	
	/**
	 * Checks whether this element has exceeded the idle time or the life time of its cache.
	 * 
	 * @return true if this element is expired
	 */
	public boolean isExpired()
	{
		long now = System.currentTimeMillis();	
		
		// check idle
		long maxIdleTime = -1;		
		if (cache.getMaxIdleTime() > -1)
		{
			maxIdleTime = (cache.getMaxIdleTime() - now);
		}
		
		long maxLifeTime =  (cache.getMaxLifeTime() - now);
		
		boolean idleExpired = (maxIdleTime == -1 ? false : getLastAccessTime() + maxIdleTime < 0);
		boolean lifeExpired =  (cache.getMaxLifeTime() > -1 ? getCreationTime() + maxLifeTime < 0 : false);
		
		return idleExpired || lifeExpired;
	}

	public void removeProperty(Object key)
	{
		properties.remove(key); 
	}
			
	public void putProperty(Object key, Object value)
	{
		properties.put(key, value);
	}

	
	/**
	 * Updates the element access statistics.
	 */
	protected void updateStatistics()
	{
		// Every counted access refreshes the last access time and adds one hit. resetStatistics
		// instead sets hits back to zero.
		lastAccessTime = System.currentTimeMillis();
		hitCount++;
	}

	/**
	 * Getter method for hit counter
	 */
	public int getHitCount()
	{
		return hitCount;
	}

	/**
	 * Returns the cache key
	 */
	public Object getKey()
	{
		return key;
	}

	/**
	 * Hash code for Element based on key only.
	 */
	public int hashCode()
	{
		return key.hashCode();
	}

	/**
	 * Equals method for Element based on key only.
	 */
	public boolean equals(Object other)
	{
		CacheElement elem2 = (CacheElement) other;
		Object key2 = elem2.getKey();
		if (this.key.equals(key2)) { return true; }
		return false;
	}

	/**
	 * Gets the value that has been cached.
	 */
	public Object getValue()
	{
		return value;
	}
	
	/**
	 * Resets the accessStatistics
	 */
	protected void resetStatistics()
	{
		lastAccessTime = System.currentTimeMillis();
		hitCount = 0;
	}

	/**
	 * @return the time when this element was created
	 */
	public long getCreationTime()
	{
		return creationTime;
	}

	public void setDismissOnRequest(boolean onRequestDismiss)
	{
		this.dismissOnRequest = onRequestDismiss;
	}

	public boolean isDismissOnRequestEnabled()
	{
		return dismissOnRequest;
	}

	public void dispose()
	{


	}
	
	private static class ValueRef extends WeakReference
	{
	  private final Object key;

		@SuppressWarnings("unchecked")
		ValueRef(Object value, Object key, ReferenceQueue queue)
		{
			super(value, queue);
			this.key = key;
		}
	}

	public long getLastAccessTime()
	{
		return lastAccessTime;
	}
	
	public String toString()
	{
		  StringBuffer sb = new StringBuffer();

		    sb.append("[ key = ").append(key)
		        .append(", value=").append(value)
		        .append(", hitCount=").append(hitCount)
		        .append(", CreationTime = ").append(getCreationTime())
		        .append(", LastAccessTime = ").append(getLastAccessTime())
		        .append(" ]");

		  return sb.toString();

	}
	

}
