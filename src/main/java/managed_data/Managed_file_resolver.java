/*
 * Resolves configuration and resource paths for a vendor and product and finds them either on the
 * file system or as class-path resources. Relative paths go through normalizePath, which strips
 * leading vendor, fallback vendor and product segments, adds the product name back, and tries the
 * path as given, then under the vendor, then under the fallback vendor; each result is cached per
 * input path. getPath maps an entity name to a versioned config.xml, preferring an explicit
 * mapping, then the vendor tree, then the fallback vendor tree, and within a tree the highest
 * numeric version directory. Stream, reader and URL methods build on these, and one shared
 * instance is kept in a static field set by setManagedResolver.
 */
package managed_data;

import fad.util.Resources;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.util.Version;
import fad.util.io.Files;

import fusion.lang.Assert;
import fusion.lang.Strings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import galteza.collection.AbstractIterable;
import galteza.io.JAR;
import galteza.text.CharsMatcher;

import org.xml.sax.InputSource;

import ixrerix.Xml;

public class Managed_file_resolver {

    /**
     * Process-wide instance; null until setManagedResolver is called.
     */
    private static Managed_file_resolver resolver;

    /**
     * Applied in order by normalizePath: vendor, fallback vendor, then product prefix, each ending
     * in a slash.
     */
    private final Iterable<CharsMatcher> trimmers;

    //product name
    protected final String productName;

    //vendor name
    protected final String vendorName;

    protected final Set<String> basePaths = new HashSet<>();

    protected final String fallbackVendorName = "evvemex";

    /**
     * Synchronized cache from an input path to its resolved path; nothing here removes entries, so
     * a path resolved while a file was missing keeps that result.
     */
    private final Map<String, String> map = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Lower-cased entity name to an explicit config path, checked first by getPath.
     */
    private Map<String, String> entityResourcesMap = new HashMap<String, String>();

    /**
     * Create resolver, both vendor and product name are required to resolve 
     * stripped path (resources without vendor and product name in path, but 
     * with product version)
     *
     * @param vendorName
     * @param productName
     */
    public Managed_file_resolver (String vendorName, String productName) {
        this.vendorName = vendorName;
        this.productName = productName;
        // A null vendor or product name throws here, since concat is called on it.
        CharsMatcher vendor = CharsMatcher.string(vendorName.concat("/"));
        CharsMatcher fallback = CharsMatcher.string("evvemex".concat("/"));
        CharsMatcher product = CharsMatcher.string(productName.concat("/"));
        this.trimmers = AbstractIterable.from(vendor, fallback, product);

        // In IDE mode extra relative search paths are added to Resources on every construction.
        if (SystemUtil.IDE_MODE) {
            Resources.addResourcePath("config");
            Resources.addResourcePath("../fad/config/");
            Resources.addResourcePath("../ima/config/");
            // This path is added only when the "jar" debug mode is off.
            if (!SystemUtil.isDebugMode("jar")) {
                Resources.addResourcePath("../tariffs/");
            }
            Resources.addResourcePath("../fad");
            Resources.addResourcePath("../ima");
            Resources.addResourcePath("..");
        }
    }

    public InputStream decrypt(final InputStream in) {
        throw new UnsupportedOperationException();
    }

    public void addEntityToPathMapping(String entityName, String path) {
        // Keys are lower-cased, so lookups in getPath ignore case.
        entityResourcesMap.put(entityName.toLowerCase(), path);
    }

    public String getPath(String entityName) {
        String newFormatFile = entityResourcesMap.get(entityName.toLowerCase());

        // Example: vendor "v", product "p", entity "Order" tries v/p/order/<version>/config.xml
        // and uses the fallback vendor's path when that file does not exist.
        if (newFormatFile == null) {
            String vendorFormatFile = createPath(entityName, vendorName);
            String fallbackFormatFile = createPath(entityName, "evvemex");

            // The fallback path is returned without checking that it exists.
            if (getFile(vendorFormatFile).exists()) {
                newFormatFile = vendorFormatFile;
            } else {
                newFormatFile = fallbackFormatFile;
            }
        }

        return newFormatFile;
    }

    private String createPath(String entityName, String vendor) {
        StringBuffer path = new StringBuffer();

        // Empty vendor or product names leave their segment out of the path.
        if (!Strings.isEmpty(vendor)) {
            path.append(vendor);
            path.append("/");
        }

        if (!Strings.isEmpty(productName)) {
            path.append(productName);
            path.append("/");
        }

        path.append(entityName.toLowerCase());
        // Resolved through getFile, so normalizePath and its cache apply to the directory lookup.
        File directory = getFile(path.toString());

        if (directory.isDirectory()) {
            // Accepts only names with two numeric dot-separated parts such as "1.2"; names like
            // "1.2.3" or "v1" are skipped.
            String[] files = directory.list((File parent, String name) -> {
                String[] part = StringUtil.split(name, ".");
                return part != null && part.length == 2 && Strings.isNumeric(part[0]) && Strings.isNumeric(part[1]);
            });
            // The sort is numeric per part, so of "1.9" and "1.10" the last one is "1.10".
            Arrays.sort(files, Comparator.comparing(Version::new));

            //use only the latest version
            if (files.length > 0) {
                // After the ascending sort the last entry is the highest version.
                String file = files[files.length - 1];

                path.append("/");
                path.append(file);
                path.append("/");
                path.append("config.xml");
                return path.toString();
            }
        }

        //fall back to the initial version if no version directory is found
        path.append("/1.1/config.xml");
        return path.toString();

    }

    public static void setManagedResolver(Managed_file_resolver managed_file_resolver) {
        Managed_file_resolver.resolver = managed_file_resolver;
    }

    public static Managed_file_resolver getResolver() {
        return Managed_file_resolver.resolver;
    }

    public InputSource inputSource(String filepath) throws IOException {
        return new InputSource(reader(filepath));
    }

    public Reader reader(String filepath) throws IOException {
        return reader(filepath, Xml.standardEncoding);
    }

    /**
     * ISO-8859-15 is read as ISO-8859-1; other names reach InputStreamReader unchanged, and a null
     * encoding throws NullPointerException in the switch.
     */
    public Reader reader(String filepath, String encoding) throws IOException {
        switch (encoding) {
            case "ISO-8859-15":
                encoding = "ISO-8859-1";
                break;
        }
        return new InputStreamReader(getInputStream(filepath), encoding);
    }

    /**
     * opens a stream for the given filepath.
     *
     * @param filepath
     * @return the stream. For jar-archived resources that is the resource stream.
     */
    public InputStream getInputStream(String filepath) throws IOException {
        // Delegates to the File overload, which normalizes relative paths.
        File f = new File(filepath);
        return getInputStream(f);
    }

    /**
     * returns the system id for the given file.
     *
     * @param file
     * @return the file URI, or the resource URL for resources not found on
     * the file system.
     */
    public String toSystemId(final File file) throws IOException {
        Assert.checkNotNull(file);
        File f = file;
        // A relative file is normalized first and becomes absolute if normalization finds it on
        // disk.
        if (!file.isAbsolute()) {
            f = getFile(file.getPath());
        }

        if (f.isAbsolute()) {
            return f.toURI().toASCIIString();
        }

        // Still relative, so the normalized path is looked up as a resource, e.g. inside a jar.
        URL url = getResource(f.getPath());
        if (url == null) {
            throw new FileNotFoundException(f.getPath());
        }
        return url.toExternalForm();
    }

    /**
     * opens a stream for the given file. The given file is not modified.
     *
     * @param file
     * @return the stream. For jar-archived resources that is the resource stream.
     */
    public InputStream getInputStream(File file) throws IOException {
        File f = file;
        if (!file.isAbsolute()) {
            f = getFile(file.getPath());
        }

        // A path that is still relative and does not start with ".." is read as a class-path
        // resource; an absolute path or one starting with ".." is opened from disk and buffered.
        if (!f.isAbsolute() && !f.getPath().startsWith("..")) {
            /*
             * support use of jar-archived resources
             */
            InputStream in = fad.lang.Resources.getResourceAsStream(this, f.getPath());
            if (in == null) {
                throw new FileNotFoundException(f.getPath());
            }
            return in;
        }
        InputStream in = new FileInputStream(f);
        return new BufferedInputStream(in);
    }

    public Set<String> getBasePaths() {
        return basePaths;
    }

    public URL getResource(String filepath) throws IOException {
        File f = new File(filepath);
        if (!f.isAbsolute()) {
            filepath = normalizePath(filepath);
            f = new File(filepath);
        }

        // Absolute paths and those starting with "../" become file URLs directly; any other path
        // goes through Resources and may yield null.
        if (f.isAbsolute() || f.getPath().startsWith("../")) {
            try {
                return f.toURI().toURL();
            } catch (MalformedURLException x) {
                throw new IOException(x);
            }
        }
        return Resources.getResource(this, filepath);
    }

    /**
     * @deprecated use {@link #getResource(java.lang.String)} instead
     */
    @Deprecated
    public File getBasePath() {
        // Returns a fixed relative directory chosen by IDE mode.
        if (SystemUtil.IDE_MODE) {
            return new File("../ima/config/");
        }
        return new File("config/");
    }

    public InputStream getInputStream(URL url) throws IOException {
        try {
            // Any failure, I/O errors included, is rethrown wrapped in a RuntimeException rather
            // than as IOException.
            return url.openStream();
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    public String readFile(String path) throws IOException {
        // The path is used as given, with no normalization or resource lookup.
        return readFile(new File(path));
    }

    public String readFile(File file) throws IOException {
        return Files.readFile(file);
    }

    @Deprecated
    public File getFile(final String filepath) {
        return new File(normalizePath(filepath));
    }

    private String normalizePath(String filename) {
        // Separators are converted to Unix form first, so the cache key and trimming see one form.
        filename = Files.separatorsToUnix(filename);
        String stripped = filename;
        // Each trimmer removes its leading prefix, e.g. "v/p/order/1.1/config.xml" becomes
        // "order/1.1/config.xml", and the next line adds "p/" back.
        for (CharsMatcher trimmer : trimmers) {
            stripped = trimmer.trim_leading_from(stripped).toString();
        }
        stripped = productName.concat("/").concat(stripped);
        // The cache is keyed by the input path, not by the stripped form.
        String cached = map.get(filename);
        if (cached == null) {
            File f = new File(filename);
            // Absolute or existing paths resolve to their absolute form; otherwise the input, the
            // vendor path and the fallback vendor path are tried as class-path resources in that
            // order, keeping the input when none is found.
            if (!f.isAbsolute()
                    && !f.exists()) {
                cached = filename;

                //initial path is unmatched - try to find a matching resource
                //under the vendor or fallback vendor path
                String vendorPath = vendorName.concat("/").concat(stripped);
                String version1Path = "evvemex".concat("/").concat(stripped);
                for (String currentPath : AbstractIterable.from(filename, vendorPath, version1Path)) {
                    if (Resources.getResource(this, currentPath) != null) {
                        cached = currentPath;
                        break;
                    }
                }

            } else {
                cached = f.getAbsolutePath();
            }
            map.put(filename, cached);
        }

        return cached;
    }

    private Iterable<URI> getResourceFileList(JarFile jarFile, String path) throws IOException {
        // Leading slashes and backslashes are removed so the path matches jar entry names.
        path = CharsMatcher.anyCharOf("/\\").trim_leading_from(path).toString();
        JAR virtualjar = new JAR(jarFile);

        try {
            return virtualjar.list_files(path);
        } catch (URISyntaxException x) {
            throw new IOException(x);
        }
    }

    /**
     * @param dirname directory name without trailing slash: e.g. resource dir
     * "processors" has files [nbc.xml, txt.xml]
     */
    public Iterable<URI> listResources(final String dirname) throws IOException {
        final URL url = getResource(dirname);
        Set<URI> uris = new HashSet<>();
        try {
            // A missing resource yields an empty set rather than an error.
            if (url == null) {
                return uris;
            }

            switch (url.getProtocol()) {
                case "jar":
                    String path = url.getPath();
                    int bang = path.indexOf('!');
                    // substring(5) drops the "file:" prefix from the jar URL's path and bang
                    // splits off the directory inside the archive; '+' is escaped before URL
                    // decoding so it is not turned into a space.
                    String jarFile = path.substring(5, bang)
                            .replace("+", "%2B");
                    String dirInJar = path.substring(bang + 1);
                    JarFile jar = new JarFile(URLDecoder.decode(jarFile, "UTF-8"));
                    return getResourceFileList(jar, dirInJar);
                case "file":
                    try {
                        File dir = new File(url.toURI());
                        if (dir.isDirectory()) {
                            // Lists only direct members, subdirectories included; a file URL that
                            // is not a directory gives an empty set.
                            for (File member : dir.listFiles()) {
                                uris.add(member.toURI());
                            }
                        }
                        return uris;
                    } catch (URISyntaxException x) {
                        throw new IOException(x);
                    }
                    //e.g. for http resources
                default:
                    return uris;
            }
        } catch (IOException x) {
            // Logs the failing path and rethrows; url is non-null here because the null case
            // returned earlier.
            fad.util.Assert.debug("Managed_file_resolver.listResources(%s) i/o error", url.getPath());
            throw x;
        }
    }

}
