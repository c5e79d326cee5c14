package fad.lang;

import fad.util.Assert;
import fad.util.io.Files;

import fusion.collect.Maps;
import fusion.lang.Streams;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Easy-to-use resource lookup mechanism
 *
 */
public class Resources {
    /** list of directories to search for resources */
    private static final Set<String> directories = Collections.synchronizedSet(new TreeSet<String>());
    
    /** cache to optimize lookup */
    private static final Map<String, Object> cache;
    
    /** this mapping contains already resolved names */
    private static final Map<String, Optional<URL>> nameToUrlMapping; 
    
    /**
     * init resource mechanism
     */
    static {
        // The code source location is a URL path, so escapes such as %20 must be decoded before it
        // can be used as a file path.
        String dir = urlDecode(Resources.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        
        // For a jar at /app/lib/x.jar this adds /app here and /app/lib below. Directories that do
        // not exist are dropped by addResourcePath.
        addResourcePath(new File(dir).getParentFile().getParent());
        addResourcePath(new File(dir).getParent());
        
        cache = Maps.factory().softValues().makeMap();
        
        nameToUrlMapping = new ConcurrentHashMap<>(256);
    }
    
    /**
     * utility class
     */
    protected Resources() {
        // nothing to do here
    }
    
    private static String urlDecode(String url){
        try {
            // keep every literal plus instead of decoding it to a space
            url = url.replace("+","%2B");
            
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UTF-8 not supported", ex);
        }
    }
    
    /**
     * add given paths to the list of resource directories
     * 
     * @param paths paths to the resources
     */
    public final static void addResourcePath(String... paths){
        for(String path : paths){
            File dir = new File(path);
            
            // Paths that do not exist are skipped without error. The canonical form keeps the same
            // directory from being added twice under different spellings.
            if(dir.exists()){
                try {
                    directories.add( dir.getCanonicalPath() );
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }
    
    /**
     * reads resource text
     * 
     * @param who requester
     * @param name resource name
     * @return text
     */
    public static String read(Object who, String name){
        try {
            // A resource that cannot be found ends up as a RuntimeException here, while
            // getResourceAsStream returns null.
            return Streams.toString( getResource(who,name).openStream() );
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Retrieve resource input stream
     * 
     * @param who caller
     * @param name resource name
     * @return input stream, null if not found
     * @throws IOException
     */
    public static InputStream getResourceAsStream(Object who, String name) throws IOException {
        URL url = getResource(who, name);
        return url != null ? url.openStream() : null;
    }
    
    /**
     * get resource as file, copies file contents into temp if necessary
     * 
     * @param who caller
     * @param name resource name
     * @return file
     * @throws IOException
     */
    @Deprecated
    public static File getResourceAsFile(Object who, String name) throws IOException {
        File file;
        URL url = getResource(who, name);
        
        if( url == null)
            throw new FileNotFoundException("not found "+ name);
        
        switch(url.getProtocol()){
            case "file":
                try {
                    file = new File( url.toURI() );
                } catch (URISyntaxException ex) {
                    throw new IOException(ex);
                }
                break;
            default:
                // Non-file URLs such as jar: entries cannot be opened as a File, so their content
                // is copied to a new temporary file on every call.
                file = Files.createTempFile("evvemex","resource");
                
                InputStream is  = url.openStream();
                OutputStream os = new FileOutputStream(file);
                
                try {
                    Streams.copy(is, os);
                } finally {
                    is.close();
                    os.close();
                }
                break;
        }
        
        return file;
    }
    
    /**
     * Returns the cached or freshly loaded image
     * 
     * @param who caller
     * @param name resource name
     * @return image, null if it could not be read
     */
    public final static Image getImage(Object who, String name){
        // The cache is keyed by the caller and the name, as the name may be relative to the caller.
        // Values are soft, so a collected image is simply loaded again.
        Object cached = cache.get(key(who, name));
        
        if( cached instanceof Image)
            return (Image) cached;
        
        URL url = getResource(who,name);
        
        if (url == null)
            return null;
        
        try {
            BufferedImage image = ImageIO.read(url);
            
            // Images that cannot be decoded are not cached, so every call retries them.
            if(image != null){
                 cache.put(key(who, name),image);
            }
            
            return image;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Resolves a resource name, remembering found resources
     * 
     * @param who caller
     * @param name resource name
     * @return url, null if not found
     */
    public final static URL getResource(Object who, String name) {
        // Only resources that were found are remembered. A missing name is searched again on every
        // call, so files that appear later can still be found.
        Optional<URL> url = nameToUrlMapping.get(key(who, name));
        
        if (url == null) {
            url = Optional.ofNullable(createResource(who, name));
            
            if (url.isPresent()) {
                nameToUrlMapping.put(key(who, name), url);
            }
        }
        
        return url.isPresent() ? url.get() : null;
    }
    
    /**
     * A relative name resolves through the caller's class loader and package, so the caller is
     * part of the key: the given loader or class, else the class of the given object.
     */
    private static String key(Object who, String name) {
        return (who == null || who instanceof ClassLoader || who instanceof Class ? who : who.getClass()) + "|" + name;
    }
    
    /**
     * Looks up a resource as url, file, class loader resource or in the resource directories
     * 
     * @param who caller
     * @param name resource name
     * @return url, null if not found
     */
    private final static URL createResource(Object who, String name) {
        ClassLoader loader = null;
        Class<?> clazz = null;
        URL url = null;
        String orgName = name;
        
        // Only text with "://" after at least one character counts as a URL. A malformed one falls
        // through to the file and class path lookup.
        if (name.indexOf("://") > 0) {

            try {
                return new URL(name);
            } catch (MalformedURLException e) {
                Assert.debug(e);
            }

        }
        
        // An existing path relative to the working directory wins over anything on the class path.
        File orgFile = new File(orgName);
        
        if (orgFile.exists()) {
            
            try {
                return orgFile.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            
        }
        
        //
        // make unix formatted
        //
        name = name.replace('\\', '/');

        //
        // first try given class / object
        //
        if (url == null) {
            // The caller may pass a ClassLoader, a Class or any object whose class loader is used.
            // With null only the system loader and the directories are tried.
            if ((who != null) && (who instanceof ClassLoader)) {
                loader = (ClassLoader) who;
            }
            else
                if ((who != null) && (who instanceof Class)) {
                    clazz = (Class<?>) who;
                    loader = clazz.getClassLoader();
                }
                else
                    if (who != null) {
                        clazz = who.getClass();

                        loader = clazz.getClassLoader();
                    }

            if (loader != null) {

                url = loader.getResource(name);
            }
            
        }
        
        //
        // ask system class loader
        // 
        if (url == null) {
            url = ClassLoader.getSystemClassLoader().getResource(name);
        }
        
        //
        // retry relative to the package of the given class
        //
        if ((url == null) && (clazz != null)) {
            // For class a.b.C and name img/x.png this yields a/b/img/x.png.
            if (!name.startsWith("/")) {
                name = "/" + name;
            }

            String newName = clazz.getName();

            int end = newName.lastIndexOf('.');

            // Classes in the default package have no dot and skip this step.
            if (0 < end) {
                newName = newName.substring(0, end);
                newName = newName.replace('.', '/');

                newName = newName + name;

                if (loader != null) {
                    url = loader.getResource(newName);

                    if (url == null) {
                        url = ClassLoader.getSystemResource(newName);
                    }
                }
            }
        }
        
        //
        // search in defined paths
        //
        if (url == null) {
            // The set is sorted, so directories are tried in name order, not in the order they
            // were added, and the first existing file wins.
            for (String dir : directories) {
                // This uses the name as given, with backslashes kept, relative to each directory.
                File file = new File(dir, orgName);
                
                if (file.exists()) {
                    try {
                        url = file.toURI().toURL();
                        break;
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                }
                
            }
            
        }
        
        // fail silently
        return url;
    }

}
