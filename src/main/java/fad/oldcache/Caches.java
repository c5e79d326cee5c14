package fad.oldcache;

import fusion.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Registry of caches by name, reached through one shared instance that is created on first use.
 */
public class Caches
{
  private static Caches instance;

  private Map<Object, Cache> caches = Maps.factory().makeConcurrentMap();

  protected Caches()
  {		
  }

  public static synchronized Caches getInstance()
  {
	  if (instance == null) instance = new Caches();
	  return instance;
  }

  /**
   * Creates a new cache and registers it
   * 
   * @param name
   * @return the new cache
   */
  public static Cache addCache(Object name)
  {
    // Default capacity is 150 entries, with LRU eviction.
    return addCache(name, 150);
  }

  /**
   * Creates a new cache and registers it
   * 
   * @param name
   * @param maxEntriesInMemory
   * @return the new cache
   */
  public static Cache addCache(Object name, int maxEntriesInMemory)
  {
    return addCache(name, maxEntriesInMemory, Cache.CacheType.LRU_CACHE);
  }

  /**
   * Creates a new cache and registers it
   * 
   * @param name
   * @param maxEntriesInMemory
   * @param type
   * @return the new cache
   */
  public static Cache addCache(Object name, int maxEntriesInMemory, Cache.CacheType type)
  {
    // A duplicate name is rejected before any cache is built. addCache(Cache) checks again before
    // registering.
    if (Caches.getInstance().caches.get(name) != null) { throw new IllegalArgumentException("Cache " + name + " already exists"); }

    Object cache = null;

    cache = new Cache(maxEntriesInMemory, type);

    ((Cache) cache).setName(name);
    return addCache((Cache) cache);
  }

  /**
   * Returns the cache with the specified name, creating it if it does not exist.
   * 
   * @param name
   *          cache name.
   * @return the cache
   */
  public static Cache getCache(String name)
  {
    return getCache(name, true);
  }

  /**
   * Returns the cache with the specified name.
   * 
   * @param name
   *          cache name.
   * @param create
   *          whether a missing cache is created
   * @return the cache, or null if it does not exist and create is false
   */
  public static Cache getCache(Object name, boolean create)
  {
    // With create true, a missing name yields a new LRU cache of 150 entries registered under that
    // name.
    Cache cache = getInstance().caches.get(name);
    if (create && cache == null)
    {
      synchronized (Caches.class)
      {
        cache = getInstance().caches.get(name);
        if (cache == null) cache = addCache(name);
      }
    }
	
    return cache;
  }

  public static Collection<Cache> getCaches()
  {
	  // Returns the map's live values view, so later additions and removals show through.
	  return Caches.getInstance().caches.values();
  }
  
  /**
   * Add a new <code>Cache</code> to the <code>CacheManager</code>, alongside any existing Caches. The Cache its needs to have a unique
   * name.
   * <p>
   * The newly added Cache is <code>initialised</code>.
   * 
   * @param cache
   *          new <code>Cache</code>
   * @throws IllegalArgumentException
   *          if a cache with the same name already exists
   */
  public static synchronized Cache addCache(Cache cache)
  {
	Caches instance = getInstance();
    Object name = cache.getName();
    // Names must be unique. The check comes before initialize, so a rejected cache is never
    // initialized or bound to this manager.
    if (instance.caches.get(name) != null) { throw new IllegalArgumentException("Cache " + name + " already exists"); }

    cache.initialize();
    cache.setCacheManager(instance);
    instance.caches.put(cache.getName(), cache);

    return cache;
  }

  /**
   * Remove a cache from the CacheManager. The cache is disposed of.
   * 
   * @param name
   *          the name of the <code>Cache</code> to remove
   */
  public static void removeCache(Object name)
  {
	  Caches instance = getInstance();
	// The cache is dropped from the registry before dispose, so lookups stop finding it before
	// disposal begins.
	Cache cache = instance.caches.remove(name);

    if (cache != null)
    {
      cache.dispose();
    }
  }

  public boolean cacheExists(String cacheName)
  {
    return caches.get(cacheName) != null;
  }

}
