/*
 * Keeps one statistics object per store and one atomic counter per resource name inside it.
 */
package managed_data;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/// How often each resource of a store was read (kept in IDE mode, to find hot documents).
public final class PersistentStoreStat
{
	/**
	 * Weak keys let a store's statistics go once the store itself is no longer reachable.
	 */
	private static final Map<XMLDB_persistent_store, PersistentStoreStat> stats = new WeakHashMap<>();

	private final Map<String, AtomicLong> resource_access = new ConcurrentHashMap<>();

	private PersistentStoreStat()
	{
	}

	/**
	 * Synchronized because WeakHashMap is not thread-safe; repeated calls for one store return the
	 * same object.
	 */
	public static synchronized PersistentStoreStat get(XMLDB_persistent_store store)
	{
		return stats.computeIfAbsent(store, s -> new PersistentStoreStat());
	}

	public void countResourceAccess(String resource_name)
	{
		resource_access.computeIfAbsent(resource_name, n -> new AtomicLong()).incrementAndGet();
	}

	public long accessCount(String resource_name)
	{
		AtomicLong count = resource_access.get(resource_name);
		return count != null ? count.get() : 0L;
	}

	public Map<String, AtomicLong> resourceAccess()
	{
		return resource_access;
	}
}
