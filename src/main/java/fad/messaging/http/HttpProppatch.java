package fad.messaging.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Wrapper class to add <code>WebDAV</code>'s <code>PROPPATCH</code> command support
 * to the Apache Client HTTP library.
 */
public class HttpProppatch extends HttpEntityEnclosingRequestBase
{
	/** The method name which is also returned by {@link #getMethod()}. */
	public static final String METHOD_NAME = "PROPPATCH";

	/**
	 * Instantiates an empty request message.
	 */
	public HttpProppatch()
	{
		// The entity-enclosing base allows the XML body carrying the property changes to be
		// attached.
		super();
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>PROPPATCH</code> command.
	 * @param	uri	the URI specifying the resource the command is to be executed on
	 */
	public HttpProppatch(final URI uri)
	{
		super();
		setURI(uri);
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>PROPPATCH</code> command.
	 * @param	uri	the URI specifying the resource the command is to be executed on
	 */
	public HttpProppatch(final String uri)
	{
		super();
		// URI.create throws an unchecked IllegalArgumentException for a malformed string.
		setURI(URI.create(uri));
	}
	
	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}
}
