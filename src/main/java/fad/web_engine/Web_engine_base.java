package fad.web_engine;

import fad.util.Assert;
import fad.web_engine.controller.Controller_base;
import fad.web_engine.serializer.Serializer_chain;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import ixrerix.XML_element;

import wt_kit.Web_engine;
import wt_kit.Web_request;
import wt_kit.Web_response;
import wt_kit.Web_session;
import wt_kit.Web_session_default;

/**
 * Routes requests to callbacks. Routes come from route_for(..) and from controllers registered
 * under a path prefix (controller(..)); the engine's own routes are tried first, then the
 * controllers, the longest prefix first. The first route whose methods and pattern take the
 * request answers it. What its callback returns is written as the body (bytes, an InputStream,
 * an XML element or the text of any other object); null means the callback wrote the response
 * itself. No route, or a Not_found_exception, gives 404.
 */
public abstract class Web_engine_base
		implements Web_engine, Runnable {

	private final List<Route_base> routes = new CopyOnWriteArrayList<>();
	private final List<Controller_route> controllers = new CopyOnWriteArrayList<>();
	private final List<Path> lookup_directories = new CopyOnWriteArrayList<>();
	private final Serializer_chain serializer_chain = new Serializer_chain();

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

	protected Web_engine_base() {
		super();
	}

	// -------------------------------------------------------------------------
	// routes

	/** A route of the engine itself, such as "/info" or "POST /editor"; set its callback on it. */
	public Route route_for(final String definition) {
		final Route route = new Route(definition);
		routes.add(route);
		return route;
	}

	/**
	 * Serves the routes of a controller under the given path prefix. A controller is made (by its
	 * constructor taking the engine) for each request for the prefix: it keeps that request's
	 * request, response and document id in its fields.
	 */
	public void controller(final String prefix, final Class<? extends Controller_base> controller_class) {
		final Controller_route controller_route = new Controller_route(prefix, controller_class);
		controllers.add(controller_route);
		// longest prefix first, so "/note/investment/tl200" is tried before "/note" and "/"
		controllers.sort(Comparator.comparingInt((Controller_route c) -> c.prefix.length()).reversed());
	}

	private final class Controller_route {
		private final String prefix;
		private final Class<? extends Controller_base> controller_class;
		private final Route_group group;

		Controller_route(final String prefix, final Class<? extends Controller_base> controller_class) {
			String p = prefix.trim();
			while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
			this.prefix = p;
			this.controller_class = controller_class;
			this.group = new Route_group(p).callback((request, response) -> controller());
		}

		Supplier<Collection<Route_base>> controller() {
			try {
				return controller_class.getConstructor(Web_engine_base.class).newInstance(Web_engine_base.this);
			} catch (final InvocationTargetException e) {
				throw new IllegalStateException("cannot create controller " + controller_class.getName(), e.getCause());
			} catch (final ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create controller " + controller_class.getName(), e);
			}
		}
	}

	/** The route that answers the request, with the request's route parameters set from it. */
	protected Optional<Route> route(final Web_request request, final Web_response response, final Web_request.Method method) {
		String path = request.path();
		if (path == null || path.isEmpty()) path = "/";
		for (final Route_base route : routes) {
			final Optional<Route> found = route.resolve(request, response, method, path);
			if (found.isPresent()) return found;
		}
		for (final Controller_route controller : controllers) {
			final Optional<Route> found = controller.group.resolve(request, response, method, path);
			if (found.isPresent()) return found;
		}
		return Optional.empty();
	}

	// -------------------------------------------------------------------------
	// requests

	@Override
	public void on_request(final Web_request request, final Web_response response) {
		try {
			final Web_request.Method method;
			try {
				method = request.method();
			} catch (final IllegalStateException | IllegalArgumentException e) {
				// a method that the request type doesn't know
				error(response, 405, "method not allowed: " + e.getMessage());
				return;
			}
			final Optional<Route> route = route(request, response, method);
			if (!route.isPresent()) {
				not_found(request, response);
				return;
			}
			final Object result = route.get().on_request(request, response);
			if (result != null) {
				write(response, result);
			}
		} catch (final Web_response.Not_found_exception e) {
			not_found(request, response);
		} catch (final RuntimeException e) {
			Assert.debug(e);
			error(response, 500, "internal error: " + e);
		} finally {
			finish(response);
		}
	}

	protected void write(final Web_response response, final Object result) {
		if (!response.content_type_string().isPresent() && (result instanceof CharSequence || result instanceof XML_element)) {
			response.content_type_string("text/html; charset=utf-8");
		}
		try {
			if (response instanceof Web_response_base) {
				// what went into the writer comes before the result
				((Web_response_base) response).flush_writer();
			}
			serializer_chain.serialize(result, response.output_stream());
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected void not_found(final Web_request request, final Web_response response) {
		error(response, 404, "not found: " + request.path());
	}

	protected void error(final Web_response response, final int status, final String message) {
		try {
			response.status_code(status);
			response.content_type_string("text/plain; charset=utf-8");
			response.output_stream().write(message.getBytes(StandardCharsets.UTF_8));
		} catch (final IOException | RuntimeException e) {
			// the client is gone or the response already committed
			Assert.debug(e);
		}
	}

	/** Writes out the writer and closes the body, which sends it. */
	protected void finish(final Web_response response) {
		try {
			if (response instanceof Web_response_base) {
				((Web_response_base) response).flush_writer();
			}
			// closing twice is harmless: a callback may have closed the body itself
			final OutputStream os = response.output_stream();
			os.close();
		} catch (final IOException | RuntimeException e) {
			Assert.debug(e);
		}
	}

	/**
	 * A request for the given address, handled in process by on_request. Its query string gives
	 * its parameters; it keeps its own session.
	 */
	@Override
	public Web_request web_request_for(final URI uri, final String method) {
		return new Uri_web_request(uri, method);
	}

	// -------------------------------------------------------------------------
	// files

	public void lookup_directories(final Collection<Path> directories) {
		lookup_directories.clear();
		lookup_directories.addAll(directories);
	}

	public Iterable<Path> lookup_directories() {
		return Collections.unmodifiableList(lookup_directories);
	}

	/** The working directory, or the folder that -Dfad.web_engine.document_root names. */
	public Path document_root() {
		return Paths.get(System.getProperty("fad.web_engine.document_root", System.getProperty("user.dir"))).toAbsolutePath();
	}

	/** The file that a path of the site names: the first lookup directory that holds it. */
	public Path lookup_path(final String path) {
		String relative = path == null ? "" : path;
		final int query = relative.indexOf('?');
		if (query >= 0) relative = relative.substring(0, query);
		relative = relative.replaceFirst("^/+", "");
		for (final Path directory : lookup_directories) {
			try {
				final Path candidate = directory.resolve(relative).normalize();
				if (candidate.startsWith(directory) && Files.exists(candidate)) return candidate;
			} catch (final RuntimeException e) {
				// not a path of this file system
			}
		}
		final Path root = document_root().normalize();
		final Path fallback = root.resolve(relative).normalize();
		return fallback.startsWith(root) ? fallback : root;
	}

	// -------------------------------------------------------------------------
	// dates (HTTP headers)

	public String format_date(final Date date) {
		return HTTP_DATE.format(date.toInstant());
	}

	/** A date of an HTTP header; one that can't be read gives the epoch. */
	public Date parse_date(final String date) {
		try {
			return Date.from(ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (final DateTimeParseException e) {
			return new Date(0);
		}
	}

	// -------------------------------------------------------------------------
	// the engine

	@Override
	public abstract void run();

	@Override
	public abstract Optional<URI> address();

	@Override
	public abstract String name();

	/**
	 * A request made in process from an address.
	 */
	private static final class Uri_web_request
			extends Web_request_base {

		private final URI uri;
		private final String method;
		private final List<String> route_params = new ArrayList<>();
		private final Map<String, List<String>> query_params = new HashMap<>();

		Uri_web_request(final URI uri, final String method) {
			this.uri = uri;
			this.method = method == null ? "GET" : method;
			final String query = uri.getRawQuery();
			if (query != null) {
				for (final String pair : query.split("&")) {
					if (pair.isEmpty()) continue;
					final int eq = pair.indexOf('=');
					put_query_param(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}

		private static String decode(final String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (final UnsupportedEncodingException | IllegalArgumentException e) {
				return s;
			}
		}

		@Override
		public String path() {
			final String path = uri.getPath();
			return path == null || path.isEmpty() ? "/" : path;
		}

		@Override
		public CharSequence uri() {
			return uri.toString();
		}

		@Override
		public Method method() {
			return Method.valueOf(method.toUpperCase(java.util.Locale.ROOT));
		}

		@Override
		public List<String> route_params() {
			return route_params;
		}

		@Override
		public Web_request route_params(final Collection<String> params) {
			route_params.clear();
			route_params.addAll(params);
			return this;
		}

		@Override
		public String route_param(final int index) {
			return index < route_params.size() ? route_params.get(index) : null;
		}

		@Override
		public void put_query_param(final String key, final String value) {
			query_params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}

		@Override
		public Map<String, List<String>> query_params() {
			return Collections.unmodifiableMap(query_params);
		}

		@Override
		public List<String> query_params(final String key) {
			final List<String> values = query_params.get(key);
			return values == null ? Collections.emptyList() : values;
		}

		@Override
		public Set<String> query_param_keys() {
			return query_params.keySet();
		}

		@Override
		public Optional<String> query_param(final String key) {
			final List<String> values = query_params(key);
			return values.isEmpty() ? Optional.empty() : Optional.of(values.get(values.size() - 1));
		}

		@Override
		public Set<String> header_keys() {
			return new HashSet<>();
		}

		@Override
		public Optional<String> header_value(final String key) {
			return Optional.empty();
		}

		@Override
		public boolean is_xhr() {
			return false;
		}

		@Override
		public String body() {
			return "";
		}

		@Override
		protected Web_session create_session() {
			return new Web_session_default();
		}
	}
}
