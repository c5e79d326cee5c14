package wt_kit;

/**
 * An object that keeps a Web_session of its own and offers its values by key, so a request can
 * work in its session (Web_request.session(Web_session_aware)).
 */
public interface Web_session_aware {

	Web_session session();

	Object get(String key);

	Object get(String key, int index);

	Object get(String key, String sub_key);

	boolean contains(String key, String sub_key);

	void set(String key, Object value);

	void set(String key, int index, Object value);

	void set(String key, String sub_key, Object value);

	void remove(String key, String sub_key);
}
