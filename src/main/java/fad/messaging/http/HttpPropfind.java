package fad.messaging.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Wrapper class to add <code>WebDAV</code>'s <code>PROPFIND</code> command support to
 * the Apache Client HTTP library.
 */
public class HttpPropfind extends HttpEntityEnclosingRequestBase
{
	/** The method name which is also returned by {@link #getMethod()}. */
	public static final String METHOD_NAME = "PROPFIND";

	/**
	 * Instantiates an empty request message.
	 */
	public HttpPropfind()
	{
		// The entity-enclosing base allows an XML body naming the requested properties to be
		// attached.
		super();
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>PROPFIND</code> command.
	 * @param	uri	the URI specifying the resource the command is to be executed on
	 */
	public HttpPropfind(final URI uri)
	{
		super();
		setURI(uri);
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>PROPFIND</code> command.
	 * @param	uri	the URI specifying the resource the command is to be executed on
	 */
	public HttpPropfind(final String uri)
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
