/*
 * Sends and receives messages over HTTP through an HttpURLConnection built from the destination
 * URL. connect() only prepares the connection: proxy, read timeout, input and output flags from
 * the Direction, method, User-Agent, extra request properties and stored cookies. put() then sets
 * Content-Type and Content-Length, writes the body and opens the response stream; get() and
 * getByte() read the response, and disconnect() stores the response's cookies before closing.
 * Calls run in the order connect, put, get, disconnect. The connected flag replaces the socket
 * state of the base class, and unless cookie_mgr(...) is called all instances share one static
 * CookieManager.
 */
package fad.messaging.transport;

import core.Socket_closed_by_client_exception;

import fad.app.impl.Application;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.io.ByteBuffer;

import fusion.lang.Strings;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class 
Http_transport
	extends Socket_transport
	implements Transport {
	
	/**
	 * Decides in connect() whether doInput, doOutput or both are enabled; INOUT is the default.
	 */
	public enum Direction { IN, OUT, INOUT };
	
	public enum RequestMethod { 
		GET, POST, PUT, HEAD, OPTIONS, DELETE, MKCOL, COPY, MOVE, LOCK, UNLOCK, PROPFIND, PROPPATCH 
	}
	
	private String contentType = "";
	
	/**
	 * Stays -1 until a response is read; get() stores the server's length, while getByte() sets it
	 * to 1.
	 */
	private int contentLength = -1;	
	
	/**
	 * Built when the object is created, from the Application's vendor.
	 */
	private String user_agent = "IMA-" + Application.getInstance().getVendor(); 
	
	private URL url;

	protected HttpURLConnection conn;
	
	private Direction direction = Direction.INOUT;
	
	private static final Logger log =
		LogUtils.getLogger("server");
	
	private RequestMethod requestMethod = RequestMethod.GET;
	
	private final Map<String, String> requestProperties = new HashMap<String, String>();
	
	private static final String PROP_CONTENT_TYPE = "Content-Type"; 

	private static final String PROP_CONTENT_LENGTH = "Content-Length"; 

	private static final String PROP_USER_AGENT = "User-Agent"; 
	
	public static final String PROP_CONTENT_RANGE = "Content-Range"; 
	
	public static final String PROP_ACCEPT_RANGES = "Accept-Ranges"; 
	
	public static final String PROP_RANGE = "Range"; 
	
	/**
	 * Shared by every instance that keeps the default manager, so cookies received by one
	 * transport are sent by the others.
	 */
	private static final CookieManager DEFAULT_COOKIE_MGR = new CookieManager();
	
	static {
		
		// Clearing the JVM-wide cookie handler stops HttpURLConnection from handling cookies
		// itself; cookies then pass only through the explicit manager used below.
		CookieManager.setDefault(null);
	}
	
	private CookieManager cookie_mgr = DEFAULT_COOKIE_MGR;

	static final String COOKIES_HEADER = "Set-Cookie";
   
	static final String COOKIE_REQUEST_HEADER = "Cookie";
	
	public 
	Http_transport() { }

	public 
	Http_transport(String destination) {
		
		this();
		setDestination(destination);
	}
	
	public 
	Http_transport(
		String destination, 
		RequestMethod requestMethod) {
		
		this();
		setDestination(destination);
		setRequestMethod(requestMethod);
	}

	/**
	 * Passing null turns cookies off, since both cookie helpers skip a null manager.
	 */
	public void
	cookie_mgr(CookieManager cookie_mgr) {
		
		this.cookie_mgr = cookie_mgr;
	}
	
	public 
	synchronized boolean
	is_connected() {
		
		// Reports the flag set by connect() and cleared by disconnect(), not a socket state.
		return this.connected;
	}
	
	public Direction
	getDirection() {
		
		return this.direction;
	}
	
	/**
	 * Stores the cookies of the first Set-Cookie header of the response
	 * in the given cookie manager.
	 */
    public static void 
    load_resp_cookies(HttpURLConnection conn, CookieManager cookie_mgr) 
    	throws URISyntaxException {
            
        if (cookie_mgr != null && conn != null) {
                
            // The response URL turned into a URI is the key under which cookies are stored.
            URI uri = conn.getURL().toURI();
            
            for (
            	String header : conn.getHeaderFields().keySet()) {
                	
                // Header names are compared ignoring case; only the first Set-Cookie name found is
                // processed, then the loop breaks.
                if (COOKIES_HEADER.equalsIgnoreCase(header)) {
                	
                    List<String> headerValues =
                    	conn.getHeaderFields().get(header);
                    
                    if (headerValues != null) {
                    	
                        for (String headerValue : headerValues) {
                                
                            List<HttpCookie> cookies;
                        	
                            try {
                            	
                            	// HttpCookie.parse throws NullPointerException for a null value
                            	// and IllegalArgumentException for a malformed one; both are
                            	// logged and the value skipped.
                            	cookies = HttpCookie.parse(headerValue);
                            
                            } catch (NullPointerException e) {	
                            	
                            	log.warning(MessageFormat.format(
                            			"{0} -- Null header for the cookie : {1}", conn.getURL().toString(), headerValue));

                            	continue;
                            } catch (IllegalArgumentException e) {
                            	
                            	log.warning(MessageFormat.format(
                            			"{0} -- Invalid header for the cookie : {1}", conn.getURL().toString(), headerValue));

                            	continue;
                            }

                            if (cookies != null) {
                            	
                            	log.info(MessageFormat.format(
                            			"{0} -- Reading Cookies from the response :", conn.getURL().toString()));
                            	
                            	for (HttpCookie cookie : cookies) {
                            	
                            		log.info(cookie.toString());
                            	}
                            	
                                // Each header value is parsed again and only its first cookie is
                                // stored; a value yielding two cookies adds just the first.
                                if (cookies.size() > 0) {

                        			cookie_mgr.
                        				getCookieStore().add(uri, HttpCookie.parse(headerValue).get(0));
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }      
    
	/**
	 * Adds the stored cookies for the connection's URL as request header.
	 */
    public static void 
    populate_cookie_headers(HttpURLConnection conn, CookieManager cookie_mgr) 
    	throws URISyntaxException {
                
    	URL url = conn.getURL();
        // Unlike load_resp_cookies, conn must not be null here; a URL that is not a valid URI
        // raises URISyntaxException.
        URI uri = url.toURI();
        
    	if (cookie_mgr != null) {
    	
            List<HttpCookie> cookies = cookie_mgr.getCookieStore().get(uri);

            if (cookies != null && cookies.size() > 0) {

            	log.info(MessageFormat.format(
            			"{0} -- Adding Cookie Headers : ", url.toString()));
            	
            	for (HttpCookie cookie : cookies) {
            		
            		log.info(cookie.toString());
            	}
            	
                // All matching cookies go into one Cookie header, joined by Strings.join with ';'
                // as separator.
                conn.setRequestProperty(COOKIE_REQUEST_HEADER, 
                        Strings.join(cookies, ";"));
            } 
    	}
    }    
    
	public void
	setDirection(Direction direction) {
		
		if (direction == null) {
			throw new IllegalArgumentException("direction must not be NULL"); 
		}
		this.direction = direction;
	}
	
	public String
	getContentType() {
		
		return this.contentType;
	}
	
	public void
	setContentType(String contentType) {
		
		if (contentType == null) {
			throw new IllegalArgumentException("content-type must not be NULL");
		}
		this.contentType = contentType;	
	}
	
	public String 
	get_user_agent() {
		
		return this.user_agent;
	}
	
	public void 
	set_user_agent(String user_agent) {
		
		this.user_agent = user_agent;
	}
	
	public int
	getContentLength() {
		
		return this.contentLength;
	}

	public Map<String, String>
	getRequestProperties() {
		
		return this.requestProperties;
	}
	
	public void
	putRequestProperties(Map<String, String> properties) {
		
		if (properties == null) {
			throw new IllegalArgumentException("request properties must not be NULL");
		}		
		// Entries are merged: equal keys are overwritten and nothing is removed; they take effect
		// only at the next connect().
		this.requestProperties.putAll(properties);
	}
	
	protected	
	boolean connected = false;

	@Override
	public void
	reset() {
		// The base reset closes the streams only while is_connected(), here the connected flag, is
		// true.
		super.reset();
	}
	
	@Override
	public synchronized void
	connect() throws IOException {
		log.fine("Connect: " + getUrl().toExternalForm());
		try {
			
			// If the default ProxySelector returns any proxies, only the first is used.
			List<Proxy> proxiedUrls = ProxySelector.getDefault().select(getUrl().toURI());
			if (proxiedUrls.size() > 0) {	
				conn = (HttpURLConnection) getUrl().openConnection(proxiedUrls.get(0));
			} else {
				conn = (HttpURLConnection) getUrl().openConnection();
			}
			// Reads block for at most 60 * 1000 = 60000 ms; no connect timeout is set.
			conn.setReadTimeout(60 * 1000);
			
			if (getDirection().equals(Direction.IN) || 
					getDirection().equals(Direction.INOUT)) {
				
				conn.setDoInput(true);
			}

			if (getDirection().equals(Direction.OUT) || 
					getDirection().equals(Direction.INOUT)) {				
				
				conn.setDoOutput(true);
			}

			// HttpURLConnection accepts only its standard methods, so names such as MKCOL or
			// PROPFIND end in a ProtocolException here.
			conn.setRequestMethod(getRequestMethod().name());
			
			// Set before the custom properties, so a User-Agent entry in that map replaces this
			// value.
			conn.setRequestProperty(PROP_USER_AGENT, get_user_agent());
			
			Map<String, String> properties = getRequestProperties();
			
			if (properties != null)
				for (String key : properties.keySet()) {				
					String value = properties.get(key);
					conn.setRequestProperty(key, value);
				}
	
			// Applied last, so when the manager holds cookies for this URL they replace any Cookie
			// entry from the properties.
			populate_cookie_headers(conn, cookie_mgr);
			
			// Set only after every step above succeeded; a URISyntaxException becomes an
			// IOException and leaves the flag unchanged.
			this.connected = true;
			
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	public RequestMethod 
	getRequestMethod() {
		
		return this.requestMethod;
	}
	
	public void 
	setRequestMethod(RequestMethod requestMethod) {
		
		if (requestMethod == null) {
			throw new IllegalArgumentException("request-method must not be NULL");
		}
		this.requestMethod = requestMethod;
	}
	
	protected URL
	getUrl() {
		
		// Built from getDestination() on first use when setDestination did not already store it; a
		// malformed URL becomes a RuntimeException.
		if (this.url == null)
			try {
				this.url = createUrl();
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		
		return this.url;
	}

	protected 
	URL createUrl() throws MalformedURLException {
		
		String destination = getDestination();
		return new URL(destination);
	}
	
	@Override
	public void 
	put(byte[] data, int offset, int length) throws IOException {
		
		// put() needs a connection from connect() first.
		if (conn == null) {
			throw new IOException("no connection available");
		}
		
		try {
			
			// Headers must be set before getOutputStream(), because once the connection is
			// established HttpURLConnection rejects new request properties; Content-Length is the
			// length argument, not data.length.
			conn.setRequestProperty(PROP_CONTENT_TYPE, getContentType());
			conn.setRequestProperty(PROP_CONTENT_LENGTH, String.valueOf(length));

			setOutputStream(conn.getOutputStream());
			
			super.put(data, offset, length);
			
			// Opening the input stream completes the request and reads the status, so the whole
			// body has to be passed in this single call.
			setInputStream(conn.getInputStream());
		
		} catch (SocketException ex) {
			
			// A SocketException after disconnect() is reported as closed by the client; while
			// still connected the original exception is rethrown.
			if (!this.connected) {
				throw new Socket_closed_by_client_exception();			
			}
			
			throw ex;
		}
	}
	
	@Override
	public int 
	getByte() throws IOException {
		
		try {
			
			if (conn == null) {
				throw new IOException("no connection available");
			}
			
			if (getInputStream() == null) {
				setInputStream(conn.getInputStream());
			}
			
			// Each single-byte read records a content length of 1.
			this.contentLength = 1;
			
			return super.getByte();
		
		} catch (SocketException ex) {
			
			if (!this.connected) {
				throw new Socket_closed_by_client_exception();			
			}
			
			throw ex;
		}
	}
	
	@Override
	public synchronized void
	disconnect() {
		
		// Returns early when not connected, so repeated calls do not store cookies again or close
		// twice.
		if (!this.connected) {
			return;
		}
		
		if (conn != null)	
			try {
				
				// Cookies are taken from the response before the connection is closed; a
				// URISyntaxException only goes to Assert.debug.
				load_resp_cookies(conn, cookie_mgr);
				
			} catch (URISyntaxException e) {
				Assert.debug(e);
			}
		
		this.connected = false;
		
		if (conn != null) {
			conn.disconnect();
		}
	}
	
	@Override	
	public byte[] 
	get(byte[] data, int offset, int length) throws IOException {
		
		try {
			
			if (conn == null) {
				throw new IOException("no connection available");
			}
			
			if (getInputStream() == null) {
				setInputStream(conn.getInputStream());
			}
			
			// HttpURLConnection returns -1 when the response has no known length.
			this.contentLength = conn.getContentLength();
			
			// The request is capped at the content length: with 40 bytes announced, a request of
			// 100 or -1 becomes 40; with an unknown length it stays or becomes -1.
			if (length == -1 || length > this.contentLength) {
				length = this.contentLength;
			}
			
			this.contentType = conn.getContentType();
			
			// A response without a Content-Type header fails even if it has a body.
			if (this.contentType == null) {
				throw new IOException("Content-Type is null");
			}
			
			// Unknown length: the stream is read in 4096-byte chunks until read returns 0 or -1,
			// the connection is closed and a new array is returned, ignoring data and offset.
			if (length == -1) {
				
				ByteBuffer buffer = new ByteBuffer();
				byte[] tempData = new byte[4096];
				int count = 0;
				
				while ((count = getInputStream().read(tempData, 0, tempData.length)) > 0) 
					buffer.append(tempData, 0, count);
				
				byte[] body = new byte[buffer.size()];
				buffer.read(body, 0, body.length);

				disconnect();	
				
				return body;
			}
			
			try {
				
				// data is created or grown to offset + length, keeping existing bytes; offset 5
				// and length 20 with a 10-byte array yield a 25-byte copy.
				if (data == null) 
					data = new byte[length + offset];
				else if (data.length < (length + offset))
					data = Arrays.copyOf(data, length + offset);
				
				return super.get(data, offset, length);
				
			} finally {
				
				// Runs even if the read throws, but closes only when the full content length was
				// requested; shorter reads leave the connection open.
				if (length == this.contentLength) {
					disconnect();	
		    	}
			}
		
		} catch (SocketException ex) {
			
			if (!this.connected) {
				throw new Socket_closed_by_client_exception();			
			}
			
			throw ex;
		}
	}

	@Override
	public void
	setDestination(String destination) {
		
		if (destination == null) 
			throw new IllegalArgumentException("destination must not be NULL");
		
		try {
		
			// The base destination is stored before the URL is parsed, so it changes even when the
			// string is then rejected as an invalid URL.
			super.setDestination(destination);
			this.url = new URL(destination);
		
		} catch (MalformedURLException e) {
		
			throw new IllegalArgumentException("invalid url " + destination);
		}		
	}
}
