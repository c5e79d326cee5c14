package wt_kit;

import java.net.URI;
import java.util.Optional;

/**
 * A web engine answers Web_requests by its routes, over the network or in process.
 */
public interface Web_engine {

	/** The address the engine serves on, if it serves on the network. */
	Optional<URI> address();

	/** A request for the given address and method, to hand to on_request in process. */
	Web_request web_request_for(URI uri, String method);

	void on_request(Web_request request, Web_response response);

	String name();
}
