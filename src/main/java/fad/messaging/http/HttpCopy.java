package fad.messaging.http;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Wrapper class to add <code>WebDAV</code>'s <code>COPY</code> command support to the
 * Apache Client HTTP library.
 */
public class HttpCopy extends HttpRequestBase
{
	/** The method name which is also returned by {@link #getMethod()}. */
	public static final String METHOD_NAME = "COPY";

	/**
	 * Instantiates an empty request message.
	 */
	public HttpCopy()
	{
		super();
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>COPY</code> command.
	 * @param	uri	the URI specifying the collection the command is to be executed on
	 */
	public HttpCopy(final URI uri)
	{
		super();
		// A request built with the no-argument constructor has no URI until setURI is called.
		setURI(uri);
	}
	
	/**
	 * Creates a new HTTP request object for executing a <code>COPY</code> command.
	 * @param	uri	the URI specifying the collection the command is to be executed on
	 */
	public HttpCopy(final String uri)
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
	
	/**
	 * Sets the URI which identifies the destination resource of a <code>COPY</code> or
	 * <code>MOVE</code> request.
	 * @param	dest	specifies the destination resource
	 */
	public void setDestination(final String dest)
	{
		// addHeader appends, so a second call sends two Destination headers instead of replacing
		// the first.
		addHeader("Destination", dest);
	}
	
	/**
	 * Sets whether the copy/move operation is allowed to overwrite existing data.
	 * @param	overwrite	if <code>true</code> indicates that a resource mapped to the
	 * 						destination must be overwritten, otherwise the operation must
	 * 						fail, if a resource already exists at the destination
	 */
	public void setOverwrite(final boolean overwrite)
	{
		// WebDAV expects the single letters T or F as the Overwrite value.
		addHeader("Overwrite", overwrite ? "T" : "F");
	}
}
