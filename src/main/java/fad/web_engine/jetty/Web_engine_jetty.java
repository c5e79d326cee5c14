/*
 * Runs the web engine on an embedded Jetty server. The constructor wraps a routing filter in a
 * session-enabled servlet context handler. run() builds a bounded thread pool and a connector from
 * system properties, starts the server and blocks until it stops. Each request then flows from
 * handler to filter, is wrapped as Web_request_jetty and Web_response_jetty, and is handed to this
 * engine's on_request. The started server sits in a static volatile field that address() reads, so
 * other threads can query the bound URI while run() blocks.
 */
package fad.web_engine.jetty;

import fad.util.Assert;
import fad.util.SystemUtil;
import fad.web_engine.SSL_store;
import fad.web_engine.Web_engine_base;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class Web_engine_jetty
		extends Web_engine_base {

	private final Handler jetty_handler;
	/**
	 * Static, so one value is shared by every instance of this engine; volatile, so address() on
	 * another thread sees the server assigned in run().
	 */
	private static volatile Server jetty_server;

	public Web_engine_jetty() {
		final Routing_filter routing_filter = new Routing_filter(this);
		jetty_handler = new Jetty_handler(routing_filter);
	}

	@Override
	public void run() {
		final int maxThreads = 200;
		final int minThreads = 10;
		final int idleTimeout = 60000;

		// Between 10 and 200 threads, with idle ones reclaimed after 60000 ms; queued jobs are
		// capped at 600, three times the maximum thread count.
		final QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout, new ArrayBlockingQueue<Runnable>(maxThreads * 3));
		threadPool.setDetailedDump(true);

		jetty_server = new Server(threadPool);

		final String host = System.getProperty("fad.web_engine.jetty.host", "0.0.0.0");
		// Port 0 lets the operating system pick a free port, and the actual port is logged after
		// start. A non-numeric value is logged and also falls back to 0.
		final String port_string = System.getProperty("fad.web_engine.jetty.port", "0");
		int port = 0;
		try {
			port = Integer.valueOf(port_string);
		} catch (final NumberFormatException e) {
			SystemUtil.logger.info("invalid port number: " + port_string);
		}

		final SSL_store ssl_store = null;
		final ServerConnector server_connector;
		if (ssl_store == null) {
			server_connector = create_socket_connector(jetty_server, host, port);
		} else {
			server_connector = create_secure_socket_connector(jetty_server, host, port, ssl_store);
		}

		jetty_server = server_connector.getServer();

		jetty_server.setConnectors(new Connector[] { server_connector });
		jetty_server.setHandler(jetty_handler);

		try {
			jetty_server.start();
			for (final Connector c : jetty_server.getConnectors()) {
				if (c instanceof ServerConnector) {
					SystemUtil.logger.info("listening on " + ((ServerConnector) c).getHost() + ":" + ((ServerConnector) c).getLocalPort());
				}
			}
			// join blocks the calling thread until the server stops. Failures while starting or
			// running are passed to Assert.debug and not rethrown here.
			jetty_server.join();
		} catch (final Exception e) {
			Assert.debug(e);
		}
	}

	@Override
	public Optional<URI> address() {
		// Empty until run() has created the server.
		if (jetty_server != null) {
			Optional<URI> uri = Optional.ofNullable(jetty_server.getURI());
			// a server bound to all interfaces reports 0.0.0.0; use the loopback address instead
			if (uri.isPresent() && uri.get().toString().contains("0.0.0.0")) {
				try {
					uri = Optional.of(new URI(uri.get().toString().replace("0.0.0.0", "127.0.0.1")));
				} catch (final Exception e) {
					// uri stays as it is
				}
			}
			return uri;
		} else {
			return Optional.empty();
		}
	}

	public static String key_store_location() {
		return System.getProperty("javax.net.ssl.keyStore");
	}

	public static String key_store_password() {
		final String password = System.getProperty("javax.net.ssl.keyStorePassword");
		// Falls back to a fixed default when the system property is unset.
		return password == null ? "password" : password;
	}

	@Override
	public String name() {
		return "jetty";
	}

	public static String trust_store_location() {
		final String location = System.getProperty("javax.net.ssl.trustStore");
		// Trust store settings default to the key store's, so one store serves both roles unless
		// they are set separately.
		return location == null ? key_store_location() : location;
	}

	public static String trust_store_password() {
		final String password = System.getProperty("javax.net.ssl.trustStorePassword");
		return password == null ? key_store_password() : password;
	}

	protected ServerConnector create_secure_socket_connector(final Server server, final String host, final int port, final SSL_store ssl_store) {
		final SslContextFactory ssl_context_factory = new SslContextFactory(ssl_store.keystoreFile());

		if (ssl_store.keystorePassword() != null) {
			ssl_context_factory.setKeyStorePassword(ssl_store.keystorePassword());
		}

		if (ssl_store.trustStoreFile() != null) {
			ssl_context_factory.setTrustStorePath(ssl_store.trustStoreFile());
		}

		if (ssl_store.trustStorePassword() != null) {
			ssl_context_factory.setTrustStorePassword(ssl_store.trustStorePassword());
		}

		// Requiring client certificates also sets the want flag, so the handshake both requests
		// and demands one.
		if (ssl_store.needsClientCert()) {
			ssl_context_factory.setNeedClientAuth(true);
			ssl_context_factory.setWantClientAuth(true);
		}
		final HttpConnectionFactory http_connection_factory = create_http_connection_factory();

		final ServerConnector server_connector = new ServerConnector(server, ssl_context_factory, http_connection_factory);
		this.configure_connector(server_connector, host, port);
		return server_connector;
	}

	protected ServerConnector create_socket_connector(final Server server, final String host, final int port) {
		final HttpConnectionFactory http_connection_factory = create_http_connection_factory();
		final ServerConnector server_connector = new ServerConnector(server, http_connection_factory);
		this.configure_connector(server_connector, host, port);
		return server_connector;
	}

	private void configure_connector(final ServerConnector server_connector, final String host, final int port) {
		// Set timeout options.
		server_connector.setIdleTimeout(TimeUnit.HOURS.toMillis(1));
		// A negative linger time turns SO_LINGER off; the idle timeout above is one hour, 3600000
		// ms.
		server_connector.setSoLingerTime(-1);
		server_connector.setHost(host);
		server_connector.setPort(port);
	}

	private static HttpConnectionFactory create_http_connection_factory() {
		final HttpConfiguration http_config = new HttpConfiguration();
		http_config.setSecureScheme("https");
		// Makes requests report the client address, host and scheme from proxy forwarding headers
		// instead of the proxy's own.
		http_config.addCustomizer(new ForwardedRequestCustomizer());
		return new HttpConnectionFactory(http_config);
	}

	protected static class Jetty_handler
			extends ServletContextHandler {
		private final Filter servlet_filter;

		Jetty_handler(final Filter servlet_filter) {
			// SESSIONS enables HTTP session support for requests handled here.
			super(SESSIONS);
			setSessionHandler(new SessionHandler());
			this.servlet_filter = servlet_filter;
		}

		// @formatter:off
		@Override
		public void doHandle(
				final String target, 
				final Request request, 
				final HttpServletRequest http_request, 
				final HttpServletResponse response) throws IOException, ServletException {
			// @formatter:on
			try {
				// The chain is null because Routing_filter finishes the request itself and never
				// calls it. Marking the request handled stops Jetty from offering it to other
				// handlers.
				servlet_filter.doFilter(http_request, response, null);
				request.setHandled(true);
			} catch (final Throwable t) {
				// The throwable is passed to Assert.debug and then rethrown unchanged.
				Assert.debug(t);
				throw t;
			}
		}
	}

	protected static class Routing_filter
			implements Filter {

		private final Web_engine_jetty engine;

		protected Routing_filter(final Web_engine_jetty engine) {
			super();
			this.engine = engine;
		}

		// @formatter:off
		@Override
		public void doFilter(
				final ServletRequest request, 
				final ServletResponse response, 
				final FilterChain chain) throws IOException {
			// @formatter:on
			final HttpServletRequest http_request = (HttpServletRequest) request;
			final HttpServletResponse http_response = (HttpServletResponse) response;

			// A fresh pair of wrappers is made for each request, with the response wrapper linked
			// to its request wrapper.
			final Web_request_jetty web_request_jetty = new Web_request_jetty(http_request);
			final Web_response_jetty web_response_jetty = new Web_response_jetty(http_response, web_request_jetty);

			engine.on_request(web_request_jetty, web_response_jetty);
		}

		@Override
		public void init(final FilterConfig config) {}

		@Override
		public void destroy() {}
	}
}
