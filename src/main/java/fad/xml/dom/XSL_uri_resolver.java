/*
 * Maps a reference from an XSLT doc() or document() call to something the transformer can read: a
 * parsed XML document, a managed document, a StreamSource for stylesheets, or null when nothing
 * matches. resolve times each call and delegates to resolveImpl, which routes relative paths,
 * absolute paths and file:, jar:, http: and arg: references to different loaders. An arg:
 * reference calls a public method of this class or a subclass chosen by name, with its
 * comma-separated key=value pairs placed in parameters. Parsed files and URLs come from caches
 * taken lazily from the cache coordinator.
 */
package fad.xml.dom;

import fad.app.impl.Application;
import fad.cache.api.Cache;
import fad.cache.api.CacheCoordinator;
import fad.cache.impl.CacheTypes;
import fad.lang.Resources;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.io.Files;
import fad.xml.Runtime_stat;
import fad.xml.Transformer_factory_cache;
import fad.xml.dom.XSL_uri_resolver_cache.Resolver_cache_type;

import fusion.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import galteza.io.Virtual_file;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Query_persistent_store;

import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.trans.XPathException;

import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_node;

public class XSL_uri_resolver {

    /**
     * Pairs of the current arg: reference; cleared at the start of each resolveImpl and shared by
     * all calls on this instance.
     */
    protected Map<String, String> parameters = Maps.newHashMap();
    public static String basePath;
    protected CacheCoordinator cache_coordinator;

    /**
     * The application's global cache coordinator is taken when first needed (cache_coordinator()),
     * so a resolver (and a Stylesheet) can be made before the application's advisor is set.
     */
    public XSL_uri_resolver() {
        this((CacheCoordinator) null);
    }


    public XSL_uri_resolver(CacheCoordinator cache_coordinator_) {
        cache_coordinator = cache_coordinator_;
    }

    public Object resolve(final String reference, String parent_ref) {
        Stopwatch stopwatch = Stopwatch.emplace_started();
        try {
            // Runs the lookup under a Runtime_stat labelled with the reference; the finally block
            // logs slow lookups even when resolution throws.
            return Runtime_stat.create(String.format("document(%s)", reference)).run(dummy -> resolveImpl(reference, parent_ref));
        } finally {
            if (stopwatch.is_slow()) {
                SystemUtil.logger.info(String.format("XSLT doc(%s)", reference) + " time: " + stopwatch);
            }
        }
    }
    private String href;

    public XSL_uri_resolver href(String href_) {
        href = href_;
        return this;
    }

    public String href() {
        return href;
    }
    /**
     * Each thread sees its own cache type, empty until set, so threads sharing one resolver do not
     * see each other's choice.
     */
    private final ThreadLocal<Optional<Resolver_cache_type>> cache_type = new ThreadLocal<Optional<Resolver_cache_type>>() {

        @Override
        protected Optional<Resolver_cache_type> initialValue() {
            return Optional.empty();
        }

    };

    protected Optional<Resolver_cache_type> cache_type() {
        return cache_type.get();
    }

    protected XSL_uri_resolver cache_type(Optional<Resolver_cache_type> cache_type_) {
        cache_type.set(cache_type_);
        return this;
    }

    protected XSL_uri_resolver cache_type(Resolver_cache_type cache_type_) {
        return cache_type(Optional.of(cache_type_));
    }

    protected String namespace(String href) {
        // Text before the first colon, e.g. "arg" for "arg:foo"; null when there is no colon.
        int pos = href.indexOf(":");
        if (pos >= 0) {
            return href.substring(0, pos);
        }
        return null;
    }

    protected String[] names(String href) {
        int pos = href.indexOf(":");
        String result = href;
        if (pos >= 0) {
            result = href.substring(pos + 1);
            while (!href.startsWith("file") && result.charAt(0) == '/') {
                result = result.substring(1);
            }
        }
        return result.split(",");
    }

    protected boolean arg(String ns) {
        return "arg".equals(namespace(ns));
    }

    protected Object resolveImpl(String _href, String parent_ref) {
        try {
            // The reference is recorded and old parameters are dropped before any branch runs, so
            // handle and the named methods see only this call's values.
            _href = _href.trim();
            href(_href);
            parameters.clear();
            Object result = null;
            String[] names = names(_href);
            int ndx = _href.indexOf(":");
            if (ndx == -1) {
                // relative reference: resolve against the parent
                if (!_href.startsWith("/"))
                {
                    // A base with a colon after its first character is treated as a URI and
                    // combined by Saxon's URI rules; otherwise the reference is taken relative to
                    // the base file's directory, and an empty reference means the base file
                    // itself.
                    if (parent_ref.indexOf(":") > 0) {
                        result = getFile(ResolveURI.makeAbsolute(_href, parent_ref));
                    } else {
                        File file = _href.isEmpty() ? new File(parent_ref)
                                : new File(new File(parent_ref).getParentFile(), _href);
                        result = getFile(file.toURI());
                    }
                } else {
                    result = getFile(_href, parent_ref);
                }
            } else {
                String nsName = _href.substring(0, ndx);
                switch (nsName) {
                    case "arg":
                        return handle(names, parent_ref);
                    case "file":
                        if (names.length == 1) {
                            try {
                                // Only a single-name file: reference is handled; its name is
                                // URL-decoded and passed to the path lookup, and any failure is
                                // debug-logged and leaves the result null.
                                result = getFile(StringUtil.urlDecode(names[0]), parent_ref);
                            } catch (Exception e) {
                                Assert.debug(e);
                            }
                        }
                        break;
                    case "jar":
                    case "http": {
                        // jar: and http: references are read through the URL cache; any other
                        // scheme falls to default and resolves to null.
                        result = resolve_uri(new URL(_href).toURI());
                        break;
                    }
                    default:
                        break;
                }
            }
            return result;
        } catch (Exception e) {
            // Any failure is debug-logged with the reference and its base, then rethrown
            // unchecked.
            Assert.debug("resolveImpl href:" + _href
                    + " base:" + parent_ref);
            throw new RuntimeException(e);
        }
    }

    public Object handle(String[] path, String parentRef) throws Exception {
        // Every element, including the method name, is stored in parameters, e.g. ["user-list",
        // "id=7"] gives {"user-list": "", "id": "7"}.
        initializeParams(path);

        if (path[0].equals("file") && path.length > 1) {
            return getFile(path[1], parentRef);
        }

        String name = convertMethodName(path[0]);
        Object result = null;
        try {
            // getMethod finds only public methods, inherited ones included; a no-argument method
            // wins over one taking the parameter map, and if neither exists the result is null.
            // Exceptions thrown by the invoked method propagate.
            Method m = getClass().getMethod(name);
            result = m.invoke(this);
        } catch (NoSuchMethodException e) {
            try {
                Method m = getClass().getMethod(name, Map.class);
                result = m.invoke(this, parameters);
            } catch (NoSuchMethodException e1) {
                result = null;
            }
        }

        return result;
    }

    private String convertMethodName(String name) {
        // The first part is lowercased and later parts capitalized, so parts "user" and "list"
        // become "userList".
        String[] parts = StringUtil.split(name, "-_ ");
        StringBuffer out = new StringBuffer();
        int count = 0;
        for (String part : parts) {
            if (count == 0) {
                out.append(part.toLowerCase());
            } else {
                out.append(StringUtil.capitalize(part.toLowerCase()));
            }
            count++;
        }
        return out.toString();
    }

    /*
     * Parses the parameters array
     * from the scheme handler call.
     */

    protected void initializeParams(String[] params) {

        for (String p : params) {
            // A pair without "=" maps to an empty string; otherwise only the value is
            // percent-decoded, and a repeated key overwrites the earlier value.
            int eqPos = p.indexOf('=');
            if (eqPos == -1) {
                parameters.put(p, "");
            } else {
                parameters.put(p.substring(0, eqPos),
                        paramDecode(p.substring(eqPos + 1)));
            }
        }
    }

    private String paramDecode(String enc) {


        // Plain text is copied as is, and each run of consecutive %XX escapes is decoded together
        // as UTF-8 bytes so multi-byte characters survive; for "a%20b" the run "%20" gives byte
        // 0x20 and the result is "a b".
        int percentIndex; // Index of start of pending chunk
        int index = 0;

        int len = enc.length();
        byte[] bytes = null;
        StringBuffer sb = new StringBuffer(len);

        while ((percentIndex = enc.indexOf('%', index)) >= 0) {

            sb.append(enc, index, percentIndex);
            index = percentIndex;

            // An escape counts only when two characters follow the '%'; in "a%2" the run is empty
            // and the '%' is copied literally by the step below.
            int endIndex = percentIndex;
            // Find end of pending byte run
            while ((endIndex + 2) < len
                    && enc.charAt(endIndex) == '%') {
                endIndex += 3;
            }

            // Process pending byte run
            int n = (endIndex - index) / 3;
            if (bytes == null || bytes.length < n) {
                bytes = new byte[n];
            }

            n = 0;
            while (index < endIndex) {

                // Non-hex digits after a '%' make parseInt throw NumberFormatException.
                bytes[n++] = (byte) Integer.parseInt(enc.substring(index + 1, index + 3), 16);
                index += 3;
            }

            sb.append(new String(bytes, 0, n, StandardCharsets.UTF_8));

            // Add '%' chars and other ignored characters
            if (index < len
                    && enc.charAt(index) == '%') {
                // Reached when the '%' did not start a full escape; it is kept as text and the
                // scan moves past it.
                sb.append('%');
                index++;
            }
        }
        if (index < enc.length()) {
            sb.append(enc.substring(index));
        }

        return sb.toString();
    }

    /**
     * The global coordinator is fetched on first use and then kept; a non-null coordinator given
     * to the constructor is never replaced.
     */
    public CacheCoordinator cache_coordinator() {
        if (cache_coordinator == null) {
            cache_coordinator = Application.getInstance().app_advisor().getGlobalCacheCoordinator();
        }
        return cache_coordinator;
    }

    private Object resolve_virtual_file(Virtual_file vf) {
        Object result = vf.asObjectRepresentation();
        // Only XML or managed documents are returned; any other representation resolves to null.
        if (!(result instanceof XmlDocument) && !(result instanceof Managed_document)) {
            return null;
        }
        return result;

    }
    private Cache<File, XmlDocument> file_to_xml_dom_cache;

    protected Cache<File, XmlDocument> file_to_xml_dom_cache() {
        if (file_to_xml_dom_cache == null) {
            file_to_xml_dom_cache = cache_coordinator().getCache(CacheTypes.FILE_2_XML_DOCUMENT);
        }
        return file_to_xml_dom_cache;
    }
    private Cache<URL, XmlDocument> url_to_xml_dom_cache;

    private Cache<URL, XmlDocument> url_to_xml_dom_cache() {
        if (url_to_xml_dom_cache == null) {
            url_to_xml_dom_cache = cache_coordinator()
                    .getCache(CacheTypes.URL_TO_XML_DOCUMENT);
        }
        return url_to_xml_dom_cache;
    }

    private Object resolve_uri(URI url) throws XPathException {
        try {
            return url_to_xml_dom_cache().get(url.toURL());
        } catch (MalformedURLException ex) {
            throw new XPathException(ex);
        }
    }

    /**
     * Acts only on names with the prefix checked below and returns null for others, so getFile
     * goes on with its normal lookups.
     */
    private final Object performance_workaround(String fileName) throws Managed_exception {
        // performance optimization workaround for utilizing cache:
        final File file = new File(fileName);
        if (fileName.startsWith("/db/ima")) {
            String leaf_name = Files.getBaseName(file.getName()).toLowerCase();
            final Managed_document_id document_name = new Managed_document_id(fileName);
            final String entity_name = document_name.entity_name();
            final Managed_context context = Managed_context.getDefaultContext();
            // When the entity name is neither "cache" nor the file's lowercased base name, the
            // managed document is fetched in RICH state from the default context, with failures
            // debug-logged and yielding null; otherwise the fixture XML is loaded from the default
            // persistent store.
            if (!entity_name.equals("cache") && !entity_name.equals(leaf_name)) {
                try {
                    return context.existing_document(document_name, Managed_document.StateType.RICH);
                } catch (Throwable e) {
                    Assert.debug(e);
                }
            } else if (entity_name.equals("cache") || entity_name.equals(leaf_name)) {
                return ((Query_persistent_store) context.getDefaultPersistentStore()).load_fixture_xml_document(new Managed_document_id(fileName));
            }
        }
        return null;
    }

    private Object resolve_java_file(File xmlFile) throws IOException {
        // Stylesheets are not cached: each gets a fresh StreamSource whose system id is the file
        // URI, so its imports resolve relative to the file. Other files come from the
        // file-to-document cache.
        if ("xsl".equalsIgnoreCase(Files.getExtension(xmlFile))) {
            final String systemId = xmlFile.toURI().toASCIIString();
            final InputStream in = new FileInputStream(xmlFile);
            final Reader stream = Xml.to_char_reader(in);
            StreamSource streamSource = new StreamSource(stream);
            streamSource.setSystemId(systemId);
            return streamSource;
        }
        return file_to_xml_dom_cache().get(xmlFile);
    }

    protected Object getFile(String fileName, final String parent_ref) throws XPathException, IOException, URISyntaxException, Managed_exception {
        // Lookup order: the managed-document shortcut, a file on disk, a Virtual_file, then a
        // classpath resource read through its URI; null when none matches.
        final Object performance_workaround_of_cache_substitution = performance_workaround(fileName);
        if (performance_workaround_of_cache_substitution != null) {
            return performance_workaround_of_cache_substitution;
        }
        final File jfile = new File(fileName);
        final String extension = Files.getExtension(fileName);

        if (jfile.exists()) {
            return resolve_java_file(jfile);
        } else {
            final Virtual_file vf = new Virtual_file(fileName);
            if (vf.exists()) {
                return resolve_virtual_file(vf);
            } else {
                try {
                    final URL entry = Resources.getResource(this, fileName);

                    if (entry == null) {
                        return null;
                    } else {
                        return getFile(entry.toURI());
                    }
                } catch (URISyntaxException ex) {
                    throw new XPathException(ex);
                }
            }
        }
    }

    public Object getFile(URI uri ) throws XPathException, MalformedURLException {
        
        try {
            URL url = uri.toURL();
            final String extension = Files.getExtension(uri.toASCIIString());
            boolean is_xsl = "xsl".equalsIgnoreCase(extension);
            // In IDE mode each stylesheet URI seen here is registered with
            // Transformer_factory_cache.
            if (SystemUtil.IDE_MODE && is_xsl) {
                Transformer_factory_cache.add_imports(uri);
            }
            // file: URIs go to the disk loader, so stylesheets still become StreamSources; every
            // other protocol goes through the URL cache.
            if ("file".equals(url.getProtocol())) {
                return resolve_java_file(new File(uri));
            } else {
                return resolve_uri(uri);
            }
        } catch (MalformedURLException ex) {
            throw new XPathException(ex);
        } catch (IOException ex) {
            throw new XPathException(ex);
        }
    }

    protected final Source convertResult(final JAXP_node result) {
        return new DOMSource(result.underlying_impl());
    }
}
