package ima.sync.adapter.soap;

import fad.messaging.server.HttpServer;

import java.io.IOException;

/**
 * HTTP server on the given port, adding nothing to HttpServer.
 */
public class SyncSoapServer extends HttpServer
{
	public SyncSoapServer(final int port) throws IOException
	{
		super(port);
	}
}
