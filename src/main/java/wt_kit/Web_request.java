package wt_kit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A request handed to a web engine: its path, the parameters of the route that matched it, its
 * query (or form) parameters, headers, body and session.
 */
public interface Web_request {

	enum Method {
		GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS
	}

	String path();

	CharSequence uri();

	Method method();

	/** The values that the wildcards of the matched route took, in order. */
	List<String> route_params();

	/** Replaces the route parameters with the given ones. */
	Web_request route_params(Collection<String> params);

	String route_param(int index);

	void put_query_param(String key, String value);

	Map<String, List<String>> query_params();

	List<String> query_params(String key);

	Set<String> query_param_keys();

	Optional<String> query_param(String key);

	Set<String> header_keys();

	Optional<String> header_value(String key);

	boolean is_xhr();

	String body();

	/** The Referer header; an empty one counts as absent. */
	default Optional<String> referrer() {
		return header_value("Referer").filter(referrer -> !referrer.isEmpty());
	}

	/** A server-sent-events request: one that accepts text/event-stream. */
	default boolean is_sse() {
		return header_value("Accept").orElse("").contains("text/event-stream");
	}

	/** The session of this request, created on first use. */
	Web_session session();

	/** Lets this request use the session that the given object keeps. */
	void session(Web_session_aware session_aware);
}
