package fad.web_engine;

import wt_kit.Web_request;
import wt_kit.Web_session;
import wt_kit.Web_session_aware;

/**
 * Keeps the session of a request: made by create_session() on first use, or taken from a
 * Web_session_aware object.
 */
public abstract class Web_request_base
		implements Web_request {

	private Web_session session;

	protected Web_request_base() {
		super();
	}

	protected abstract Web_session create_session();

	@Override
	public synchronized Web_session session() {
		if (session == null) {
			session = create_session();
		}
		return session;
	}

	@Override
	public synchronized void session(final Web_session_aware session_aware) {
		session = session_aware.session();
	}
}
