/*
 * Stylesheet identified by a URI, with an XSL_uri_resolver attached. mutex() returns one shared
 * lock object per URI, and toSource returns a Source that reopens the URI each time it is read.
 */
package fad.xml.dom;

import fad.util.Assert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import managed_data.Managed_xsl_uri_resolver;

import ixrerix.Xml;

public class Stylesheet {

	protected URI uri;
	protected XSL_uri_resolver uriResolver = new XSL_uri_resolver();

	protected Stylesheet() {}

	public Stylesheet(URI uri) {
		this.uri = uri;
	}

	/**
	 * Declares URISyntaxException, but the delegate constructor wraps that exception in a
	 * RuntimeException.
	 */
	public Stylesheet(URL url) throws URISyntaxException {
		this(url, new XSL_uri_resolver());
	}

	public Stylesheet(File f){
		this(f.toURI());
	}

	public Stylesheet(URL url, XSL_uri_resolver loader) {

		try {
			this.uri = url.toURI();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		uriResolver = loader;		
	}


	/**
	 * The map is synchronized, so computeIfAbsent runs atomically and every Stylesheet with an
	 * equal URI gets the same lock object.
	 */
	static Map<URI, Object> mutexes = Collections.synchronizedMap(new HashMap<URI, Object>());

	Object mutex(){

		return mutexes.computeIfAbsent(getURI(), uri -> new Object());
	}

	public XSL_uri_resolver create_uri_resolver(Object request){
		return new Managed_xsl_uri_resolver(){};
	}

	private Set<String> log_group_names = new TreeSet<String>(); 

	public void add_log_group_name(String name) {
		log_group_names.add(name);
	}

	public URI getURI() {
		return uri;
	}

	/**
	 * Opens a new stream on each call, and the caller has to close it; I/O failures become a
	 * RuntimeException.
	 */
	protected InputStream createInputStream() {
		try {
			return getURI().toURL().openStream();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public XSL_uri_resolver getURIResolver(){
		return uriResolver;
	}

	/**
	 * If an override of getSystemId throws, the failure is logged and Object.toString is used
	 * instead.
	 */
	public String toString() {
		try {
			return getSystemId();
		} catch (IOException e) {
			Assert.debug(e);
		}
		return super.toString();
	}

	protected String getSystemId() throws IOException {
		return getURI().toASCIIString();
	}

	/**
	 * Returns the same Source object on each call, and its streams are reopened from the URI on
	 * every getInputStream or getReader call.
	 */
	public Source toSource() {
		return stream_source;
	}

	@Override
	public int hashCode() {
		return getURI().hashCode();

	}

	private final LocalStreamSource stream_source = new LocalStreamSource();

	private class LocalStreamSource extends StreamSource {

		public InputStream getInputStream() {
			return createInputStream();
		}

		/**
		 * Decodes the new stream with Xml.standardEncoding.
		 */
		public Reader getReader() {
			InputStream is = getInputStream();
			try {
				return new InputStreamReader(is, Xml.standardEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		public String getSystemId() {
			try {
				return Stylesheet.this.getSystemId();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

}
