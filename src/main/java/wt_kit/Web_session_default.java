/*
 * Keeps session attributes in memory in a ConcurrentHashMap. The id is a random UUID unless one is
 * given, and reading or setting an attribute updates the last access time.
 */
package wt_kit;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session kept in memory.
 */
public class Web_session_default
		implements Web_session {

	private final String id;
	private final long creation_time = System.currentTimeMillis();
	/**
	 * Starts out equal to the creation time. Volatile, so a thread that reads it sees the time
	 * written by another thread's attribute call.
	 */
	private volatile long last_access_time = creation_time;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public Web_session_default() {
		this(UUID.randomUUID().toString());
	}

	public Web_session_default(final String id) {
		this.id = id;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T attribute(final String key) {
		last_access_time = System.currentTimeMillis();
		// The cast is unchecked: a wrong T fails with ClassCastException where the caller uses the
		// value.
		return (T) attributes.get(key);
	}

	@Override
	public Web_session attribute(final String key, final Object attribute) {
		last_access_time = System.currentTimeMillis();
		// ConcurrentHashMap takes no null: setting null removes the attribute
		if (attribute == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, attribute);
		}
		return this;
	}

	@Override
	public Set<String> attribute_keys() {
		// A sorted snapshot: later changes to the map do not show up in it.
		return new TreeSet<>(attributes.keySet());
	}

	@Override
	public Web_session remove_attribute(final String key) {
		attributes.remove(key);
		return this;
	}

	@Override
	public long creation_time() {
		return creation_time;
	}

	@Override
	public long last_access_time() {
		return last_access_time;
	}

	@Override
	public String id() {
		return id;
	}
}
