/*
 * Wraps another TransformerFactory so that a stylesheet read from a stream source with a system id
 * is compiled once into Templates and kept in a static map keyed by its URI. All other factory
 * calls go straight to the wrapped factory. On a cache miss, new_transformer checks that the
 * resource exists, compiles it and stores the entry. In IDE mode each entry also keeps the
 * timestamps of the stylesheet and of every URI passed to add_imports on the same thread during
 * compilation, and a newer timestamp on any of them forces a recompile.
 */
package fad.xml;

import fad.util.SystemUtil;

import fusion.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ParseOptions;

public class Transformer_factory_cache extends TransformerFactory {
    private TransformerFactory delegate;
    /**
     * The map is static, so factories wrapping different delegates share compiled stylesheets for
     * the same URI.
     */
    public static final Map<URI, Template_cache_entry> cache = Maps.factory().softValues().makeConcurrentMap();
    /**
     * Holds the URIs collected while a stylesheet compiles, keyed by thread id; new_transformer
     * opens the set before compiling and removes it afterwards.
     */
    private static final Map<Long, Set<URI>> preparing = Maps.factory().makeConcurrentMap();

    public Transformer_factory_cache(TransformerFactory delegate) {
	this.delegate = delegate;
    }

    public Transformer newTransformer(Source source) throws TransformerConfigurationException {
	Transformer transformer = null;
	if (source instanceof StreamSource && source.getSystemId() != null) {
	    try {
		// Each call returns a fresh Transformer from the shared Templates; a system id that is not
		// a valid URI fails the call instead of falling back to an uncached compile.
		transformer = new_transformer(new URI(source.getSystemId()), source);
	    } catch (URISyntaxException e) {
		throw new TransformerConfigurationException(e);
	    }
	}

	// Non-stream sources, and stream sources without a system id, are compiled on every call and
	// never cached.
	if (transformer == null) transformer = delegate.newTemplates(source).newTransformer();
	return transformer;
    }

    public boolean was_modified(URI uri) throws IOException {
	Template_cache_entry cache_entry = cache.get(uri);
	if (cache_entry != null) return cache_entry.was_modified();

	return false;
    }

    public boolean is_cached(URI uri) {
	return cache.get(uri) != null;
    }

    /**
     * Attaches uri to the compilation running on the calling thread; outside IDE mode it does
     * nothing, and with no compilation running it starts a set that the next compilation on this
     * thread replaces.
     */
    public static void add_imports(URI uri) {
	if (SystemUtil.IDE_MODE) {
	    long id = Thread.currentThread().getId();
	    preparing.computeIfAbsent(id, key -> new HashSet<>()).add(uri);
	}
    }

    public static void remove_cache(URI uri) {
	cache.remove(uri);
    }

    private Transformer new_transformer(URI uri, Source source) throws TransformerConfigurationException {
	Template_cache_entry cache_entry = cache.get(uri);
	// A stale entry also evicts the entries cached under its recorded import URIs, so those are
	// recompiled on their next request too.
	if ((cache_entry != null) && cache_entry.was_modified()) {
	    for (URI uri_import : cache_entry.imports()) {
		remove_cache(uri_import);
	    }
	    cache_entry = null;
	}

	if (cache_entry == null) {
	    // A resource whose connection fails counts as missing here.
	    if (!resource_exists(uri)) throw new TransformerConfigurationException(String.format("Requested transformation [%s] does not exist.", uri.toASCIIString()));
	    long id = Thread.currentThread().getId();
	    preparing.put(id, new HashSet<>());
	    try {
		Templates templates = delegate.newTemplates(source);
		cache_entry = new Template_cache_entry(templates, uri);
		// The set is taken out here and the finally removes it again, so the thread's entry is
		// gone even when compilation throws.
		if (SystemUtil.IDE_MODE) cache_entry.imports(preparing.remove(id));
	    } finally {
		preparing.remove(id);
	    }
	    cache.put(uri, cache_entry);
	}
	return cache_entry.transformer();
    }

    /**
     * Holds one compiled stylesheet and the timestamps read when it was built; the keys of
     * last_modifications also serve as the import list.
     */
    private static class Template_cache_entry {
	private final long last_modified;
	private final Templates templates;
	private final URI uri;
	private final Map<URI, Long> last_modifications = new HashMap<>();

	/**
	 * last_modified & last_modifications compared only in ide mode
	 */
	private Template_cache_entry(Templates templates, URI uri) {
	    this.templates = templates;
	    this.uri = uri;
	    this.last_modified = get_last_modified(uri);
	}

	public Set<URI> imports() {
	    return Collections.unmodifiableSet(last_modifications.keySet());
	}

	private void imports(Set<URI> imported_uris) {
	    if (imported_uris == null) return;
	    for (URI imported_uri : imported_uris) {
		this.last_modifications.put(imported_uri, get_last_modified(imported_uri));
	    }
	}

	protected Transformer transformer() throws TransformerConfigurationException {
	    return templates.newTransformer();
	}

	private boolean was_modified() {
	    if (SystemUtil.IDE_MODE) {
		// Only a strictly newer timestamp marks the entry stale; a resource that cannot be reached
		// reads as 0 and so never counts as newer.
		if (last_modified < get_last_modified(uri)) return true;
		for (Map.Entry<URI, Long> i : last_modifications.entrySet()) {
		    if (i.getValue() < get_last_modified(i.getKey())) { return true; }
		}
	    }
	    return false;
	}
    }

    @FunctionalInterface
    private static interface Url_connection_fn {
	long apply(URLConnection url_connection) throws IOException;
    }

    /**
     * Connects to uri, returns fn's result and closes the input stream afterwards; any IOException
     * from opening, connecting or fn yields 0, which callers read as missing or never modified.
     */
    private static long with_url_connection(URI uri, Url_connection_fn fn) {
	URLConnection url_connection = null;
	try {
	    url_connection = uri.toURL().openConnection();
	    url_connection.connect();
	    return fn.apply(url_connection);
	} catch (IOException e) {
	    return 0L;
	} finally {
	    if (url_connection != null) {
		try {
		    url_connection.getInputStream().close();
		} catch (IOException e) {}
	    }
	}
    }

    private static boolean resource_exists(URI uri) {
	String scheme = uri.getScheme();
	if ("file".equals(scheme)) {
	    return new File(uri).exists();
	} else if ("jar".equals(scheme)) {
	    // getContentLength returns -1 when the length is unknown, so only a known length of zero
	    // or a failed connection counts as missing.
	    return with_url_connection(uri, url_connection -> url_connection.getContentLength()) != 0L;
	} else {
	    return with_url_connection(uri, url_connection -> url_connection.getContentLength()) != 0L;
	}
    }

    private static long get_last_modified(URI uri) {
	String scheme = uri.getScheme();
	if ("file".equals(scheme)) {
	    return new File(uri).lastModified();
	} else if ("jar".equals(scheme)) {
	    String uri_string = uri.toString();
	    // For jar:file:/lib/a.jar!/x.xsl the text between jar: and !/ is file:/lib/a.jar, so the
	    // archive file's own timestamp is used; if that text is not a valid URI, the connection's
	    // value is used.
	    int index = uri_string.indexOf("!/");
	    if (index != -1) {
		String path = uri_string.substring("jar:".length(), index);
		try {
		    return new File(new URI(path)).lastModified();
		} catch (URISyntaxException e) {
		    return with_url_connection(uri, url_connection -> url_connection.getLastModified());
		}
	    }
	    return with_url_connection(uri, url_connection -> url_connection.getLastModified());
	} else {
	    return with_url_connection(uri, url_connection -> url_connection.getLastModified());
	}
    }

    /**
     * delegates
     */

    @Override
    public Transformer newTransformer() throws TransformerConfigurationException {
	return delegate.newTransformer();
    }

    @Override
    public Templates newTemplates(Source source) throws TransformerConfigurationException {
	// The source is closed through Saxon's ParseOptions once compilation ends, whether or not it
	// succeeded.
	try {
	    return delegate.newTemplates(source);
	} finally {
	    ParseOptions.close(source);
	}
    }

    @Override
    public Source getAssociatedStylesheet(Source source, String media, String title, String charset) throws TransformerConfigurationException {
	return delegate.getAssociatedStylesheet(source, media, title, charset);
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
	delegate.setURIResolver(resolver);
    }

    @Override
    public URIResolver getURIResolver() {
	return delegate.getURIResolver();
    }

    @Override
    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
	delegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) {
	return delegate.getFeature(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
	delegate.setAttribute(name, value);
    }

    @Override
    public Object getAttribute(String name) {
	return delegate.getAttribute(name);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
	delegate.setErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
	return delegate.getErrorListener();
    }
}
