package fad.web_engine;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.regex.Matcher;

import wt_kit.Web_request;
import wt_kit.Web_response;

/**
 * Routes under a common path prefix. The prefix pattern is matched against the start of the path;
 * the rest of the path (from its next '/') goes to the routes that the callback supplies, the
 * first one that takes it answers. A prefix without a leading '/', such as "*" or "(*)" inside a
 * controller, stands for the path's first segment ("/kfz/new": "kfz", the routes get "/new");
 * an optional one is also tried without it. The group's parameters come before the route's.
 */
public class Route_group
		extends Route_base {

	private BiFunction<Web_request, Web_response, Supplier<Collection<Route_base>>> callback;

	public Route_group(final String definition) {
		super(definition);
	}

	public Route_group callback(final BiFunction<Web_request, Web_response, Supplier<Collection<Route_base>>> callback) {
		this.callback = callback;
		return this;
	}

	@Override
	protected Optional<Route> resolve(final Web_request request, final Web_response response, final Web_request.Method method, final String path) {
		if (callback == null || !accepts(method)) return Optional.empty();
		if (toString().startsWith("/")) {
			final Matcher matcher = pattern().matcher(path);
			if (!matcher.lookingAt()) return Optional.empty();
			return resolve_rest(request, response, method, matcher, path.substring(matcher.end()));
		}
		final int start = path.startsWith("/") ? 1 : 0;
		final int slash = path.indexOf('/', start) < 0 ? path.length() : path.indexOf('/', start);
		if (slash > start) {
			final Matcher matcher = pattern().matcher(path.substring(start, slash));
			if (matcher.matches()) {
				final Optional<Route> found = resolve_rest(request, response, method, matcher, path.substring(slash));
				if (found.isPresent()) return found;
			}
		}
		final Matcher matcher = pattern().matcher("");
		return matcher.matches() ? resolve_rest(request, response, method, matcher, path) : Optional.empty();
	}

	private Optional<Route> resolve_rest(final Web_request request, final Web_response response, final Web_request.Method method,
			final Matcher matcher, final String rest) {
		if (!rest.isEmpty() && rest.charAt(0) != '/') return Optional.empty();
		final List<String> params = params(matcher);
		request.route_params(params);
		final Supplier<Collection<Route_base>> children = callback.apply(request, response);
		if (children == null) return Optional.empty();
		final Collection<Route_base> routes = children.get();
		if (routes == null) return Optional.empty();
		for (final Route_base route : routes) {
			final Optional<Route> found = route.resolve(request, response, method, rest);
			if (found.isPresent()) {
				params.addAll(request.route_params());
				request.route_params(params);
				return found;
			}
		}
		return Optional.empty();
	}
}
