package ima.sync.adapter.soap;

import fad.messaging.server.HttpServer;

import ima.sync.IMA_sync;
import ima.sync.adapter.app.ImaSyncContext;
import ima.sync.adapter.soap.impl.ImaSyncSoapService;
import ima.sync.adapter.soap.impl.MultiEntityImaSyncSoapController;

import java.io.IOException;
import java.io.InputStream;

import ixrerix.Xml;

/**
 * HTTP server of the sync adapter's SOAP services: a POST to /&lt;service&gt;[/&lt;controller&gt;]
 * is handed, with its body, to the SoapRequestHandler, and its answer (a SOAP envelope, a fault
 * envelope on errors) is sent back as text/xml with the charset it is written in. Other
 * requests are not found.
 */
public class SyncSoapServer extends HttpServer
{
	private final SoapRequestHandler request_handler;

	public SyncSoapServer(final int port) throws IOException
	{
		this(null, port, new SoapRequestHandler());
	}

	public SyncSoapServer(final String host, final int port, final SoapRequestHandler request_handler) throws IOException
	{
		super(host, port);
		this.request_handler = request_handler;
	}

	public SoapRequestHandler request_handler()
	{
		return request_handler;
	}

	/**
	 * The server of the sync adapter: the ImaSyncService with its controller over the adapter's
	 * context and sync, at host and port.
	 */
	public static SyncSoapServer ima_sync_server(final String host, final int port, final ImaSyncContext context, final IMA_sync ima_sync) throws IOException
	{
		final SoapRequestHandler request_handler = new SoapRequestHandler();
		final ImaSyncSoapService service = new ImaSyncSoapService();
		service.addController(new MultiEntityImaSyncSoapController(context, ima_sync));
		request_handler.addSoapService(service);
		return new SyncSoapServer(host, port, request_handler);
	}

	@Override
	protected HttpResponse serve(final HttpConnection connection)
	{
		if (connection.getMethod() != HttpMethod.POST) {
			return new HttpResponse(connection);
		}
		String path = connection.getUriString();
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		final String[] parts = path.replaceFirst("^/+", "").split("/", 2);
		final String service = parts[0];
		final String controller = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
		try {
			final InputStream answer = request_handler.processSoapRequest(service, controller, connection.getBodyStream());
			// the answer is written in the standard encoding (SoapRequestHandler)
			return new HttpResponse(connection, HttpStatus.OK, "text/xml; charset=" + Xml.standardEncoding(), answer);
		}
		catch (final Exception e) {
			logger.warning("soap request failed: " + e);
			return new HttpResponse(connection, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
