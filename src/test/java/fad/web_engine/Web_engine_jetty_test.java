/*
 * Runs the Jetty web engine on a loopback port the system picks and sends it real HTTP requests.
 * It serves a plain route and a controller under /items whose routes are relative to that prefix.
 * Startup waits on a daemon thread until the engine reports an address with a real port. The call
 * helper turns each response into its status, a space and its body. The tests compare that text
 * for found routes, optional route parts, patterns, groups and misses.
 */
package fad.web_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fad.web_engine.controller.Controller_base;
import fad.web_engine.jetty.Web_engine_jetty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import wt_kit.Web_response;

/**
 * The local web engine serves its routes and controllers on 127.0.0.1.
 */
public class Web_engine_jetty_test {

	private static URI address;

	/** A controller as the program registers them: made by the engine, routes relative to its prefix. */
	public static class Item_controller
			extends Controller_base {

		/**
		 * The engine makes the controller through this constructor, passing itself in.
		 */
		public Item_controller(final Web_engine_base engine) {
			super(engine);
		}

		@Override
		protected Collection<Route_base> child_routes() {
			final List<Route_base> routes = new ArrayList<>();
			routes.add(new Route("GET /").callback((request, response) -> "index"));
			// The segments in brackets are optional; missing ones come through as null in
			// route_params.
			routes.add(new Route("GET /*(/*)(/*)/edit").callback((request, response) -> "edit " + request.route_params()));
			routes.add(new Route("GET /*").callback((request, response) -> {
				// Throwing Not_found_exception makes the engine answer 404.
				if (request.route_param(0).equals("missing")) throw new Web_response.Not_found_exception();
				return "item " + request.route_param(0);
			}));
			// The POST form field name is read like a query parameter.
			routes.add(new Route("POST /").callback((request, response) -> "created " + request.query_param("name").orElse("")));
			// Two digits and an optional third, so zip/1 matches nothing.
			routes.add(new Route("GET /zip/{[0-9][0-9]([0-9])}").callback((request, response) -> "zip " + request.route_param(0)));
			// a group of the controller's own: its path segment, then its routes' parameters
			final List<Route_base> typed = new ArrayList<>();
			typed.add(new Route("GET /*/open").callback((request, response) -> "open " + request.route_params()));
			// The group's optional segment comes first in the parameters. When it is missing, it
			// comes through as an empty string, not null.
			routes.add(new Route_group("(*)").callback((request, response) -> () -> typed));
			return routes;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The engine reads host and port from system properties, so they must be set before it is
		// made; port 0 picks a free port.
		System.setProperty("fad.web_engine.jetty.host", "127.0.0.1");
		System.setProperty("fad.web_engine.jetty.port", "0");
		final Web_engine_jetty engine = new Web_engine_jetty();
		engine.route_for("/hello").callback((request, response) -> "hello " + request.query_param("name").orElse("?"));
		engine.controller("/items", Item_controller.class);
		// The engine runs as a daemon thread so the JVM can exit after the tests.
		final Thread thread = new Thread(engine, "web-engine-test");
		thread.setDaemon(true);
		thread.start();
		// Polls up to 200 times, 50 ms apart, for the engine to have an address.
		for (int i = 0; i < 200 && !engine.address().isPresent(); i++) {
			Thread.sleep(50);
		}
		address = engine.address().get();
		// wait until the connector reports its port
		for (int i = 0; i < 200 && address.getPort() <= 0; i++) {
			Thread.sleep(50);
			address = engine.address().get();
		}
	}

	@Test
	public void serves_routes_on_loopback() throws IOException {
		assertEquals("127.0.0.1", address.getHost());
		assertEquals("200 hello world", get("/hello?name=world"));
		assertEquals("200 index", get("/items"));
		assertEquals("200 item 42", get("/items/42"));
		assertEquals("200 created box", post("/items/", "name=box"));
	}

	@Test
	public void route_params_of_optional_parts() throws IOException {
		assertEquals("200 edit [7, key, value]", get("/items/7/key/value/edit"));
		// Both optional segments are missing, so the list holds nulls.
		assertEquals("200 edit [7, null, null]", get("/items/7/edit"));
	}

	@Test
	public void route_parts_of_patterns_and_groups() throws IOException {
		assertEquals("200 zip 123", get("/items/zip/123"));
		assertTrue(get("/items/zip/1").startsWith("404"));
		assertEquals("200 open [kfz, 7]", get("/items/kfz/7/open"));
		// Without the group segment, its parameter is empty.
		assertEquals("200 open [, 7]", get("/items/7/open"));
	}

	@Test
	public void route_that_is_not_there_gives_404() throws IOException {
		assertTrue(get("/nothing/here").startsWith("404"));
		assertTrue(get("/items/missing").startsWith("404"));
		// the method doesn't fit the route
		assertTrue(post("/hello/x", "a=b").startsWith("404"));
	}

	private static String get(final String path) throws IOException {
		return call(path, null);
	}

	private static String post(final String path, final String form) throws IOException {
		return call(path, form);
	}

	private static String call(final String path, final String form) throws IOException {
		// Connects to the picked port; a null form means GET.
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + address.getPort() + path).openConnection();
		if (form != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Form encoding lets the engine read the body as request parameters.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		final int status = connection.getResponseCode();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A status of 400 or more has its body on the error stream, which may be null, so the body
		// is then empty.
		try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			if (in != null) in.transferTo(body);
		}
		// Example: status 200 with body index gives 200 index.
		return status + " " + body.toString(StandardCharsets.UTF_8.name());
	}
}
