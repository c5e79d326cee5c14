package fad.messaging.http;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Wrapper class to add <code>WebDAV</code>'s <code>MKCOL</code> command support to the
 * Apache Client HTTP library.
 */
public class HttpMkCol extends HttpRequestBase
{
	/** The method name which is also returned by {@link #getMethod()}. */
	public static final String METHOD_NAME = "MKCOL";

	/**
	 * Instantiates an empty request message.
	 */
	public HttpMkCol()
	{
		// Extending HttpRequestBase means this request carries no body.
		super();
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>MKCOL</code> command.
	 * @param	uri	the URI specifying the collection the command is to be executed on
	 */
	public HttpMkCol(final URI uri)
	{
		super();
		setURI(uri);
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>MKCOL</code> command.
	 * @param	uri	the URI specifying the collection the command is to be executed on
	 */
	public HttpMkCol(final String uri)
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
