package wt_kit;

import java.util.Set;

/**
 * Attributes kept for one client across its requests.
 */
public interface Web_session {

	<T> T attribute(String key);

	Web_session attribute(String key, Object attribute);

	Set<String> attribute_keys();

	Web_session remove_attribute(String key);

	long creation_time();

	long last_access_time();

	String id();
}
