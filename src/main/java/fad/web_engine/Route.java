package fad.web_engine;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

import wt_kit.Web_request;
import wt_kit.Web_response;

/**
 * A route that answers a request by its callback. What the callback returns is written as the
 * response body (see Web_engine_base); null means that the callback wrote the response itself.
 */
public class Route
		extends Route_base {

	private BiFunction<Web_request, Web_response, Object> callback;

	public Route(final String definition) {
		super(definition);
	}

	public Route callback(final BiFunction<Web_request, Web_response, Object> callback) {
		this.callback = callback;
		return this;
	}

	/** Calls the callback; a route without one has nothing to answer. */
	public Object on_request(final Web_request request, final Web_response response) {
		if (callback == null) {
			throw new Web_response.Not_found_exception("no callback for route " + this);
		}
		return callback.apply(request, response);
	}

	@Override
	protected Optional<Route> resolve(final Web_request request, final Web_response response, final Web_request.Method method, final String path) {
		if (!accepts(method)) return Optional.empty();
		final Matcher matcher = pattern().matcher(path.isEmpty() ? "/" : path);
		if (!matcher.matches()) return Optional.empty();
		request.route_params(params(matcher));
		return Optional.of(this);
	}
}
