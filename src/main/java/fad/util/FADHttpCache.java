/*
 * Response cache that stores each allowed HTTP response as a file under the user's local app data
 * cache folder, named after the URI. A file holds the serialized header map followed by the body:
 * put writes the headers and returns the file stream for the body, while get reopens the file,
 * reads the headers back through a type filter and hands out the rest of the stream as body. URIs
 * matching fixed substrings are refused and remembered in a list that put also checks.
 */
package fad.util;

import fad.app.impl.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class FADHttpCache extends ResponseCache 
{
    
    /**
     * Grows by one entry per refused URI and is never cleared; it is a plain ArrayList without
     * synchronization.
     */
    private List<String> noCache = new ArrayList<>();
    
    private File getFile(URI uri)
    {
        File cacheDir = new File (Application.app_advisor().getUserData().getLocalAppData(), "cache");
        if(!cacheDir.exists()) cacheDir.mkdirs();
        
        String uri_string = uri.toString().replace("/", "+").replace(":", "+");
        
        //kleiner als 200 Zeichen schadet nicht
        if(uri_string.length()<200) return new File(cacheDir, uri_string);
        
        // longer names are cut and extended by a hash of the full name
        try {
            // Past 200 characters the name keeps its first 200 characters plus the hex digest of
            // the full string; any failure gives null, which get and put treat as no cache.
            byte[] digest = MessageDigest.getInstance("").digest(uri_string.getBytes());
            String hash = new BigInteger(1,digest).toString(16);
            String cache_filename = uri_string.substring(0, 200) + hash;
            return new File(cacheDir, cache_filename);            
        } catch (Exception  x) {
            Assert.debug(x);
            return null;
        }
    }
    
    /**
     * Deserialization filter that accepts primitive type codes, arrays of accepted types, String
     * and its nested classes, and classes directly in java.util. Example: [Ljava.util.List; is
     * stripped to java.util.List and accepted, while java.util.concurrent.ConcurrentHashMap is
     * rejected because another dot follows the package prefix.
     */
    private static boolean isHeaderType(String name)
    {
        while(name.startsWith("[")) name = name.substring(1);
        if(name.length()==1) return true;
        if(name.startsWith("L") && name.endsWith(";")) name = name.substring(1, name.length()-1);
        if(name.equals("java.lang.String") || name.startsWith("java.lang.String$")) return true;
        return name.startsWith("java.util.") && name.indexOf('.', "java.util.".length())==-1;
    }
    
    private boolean cacheAllowed(URI uri, String request_method, Map request_headers)
    {
        // Known refusals short-circuit before the substring checks.
        if(noCache.contains(uri.toString())) return false;
        
        boolean allowed = true;
        if(uri.toString().contains("ima.public.sync-message.script"))
        {
            allowed = false;
        }
        else if(uri.toString().contains("sync.syncml.sync-ima.script"))
        {
            allowed = false;
        }
        else if(uri.toString().contains("ima.public.message.script"))
        {
            allowed = false;
        }
        else if(uri.toString().contains("ima.public.checkversion.script"))
        {
            allowed = false;
        }
        else if(uri.toString().contains("archive.vendor.example"))
        {
            allowed = false;
        }        
        // Refused URIs are remembered so that put, which runs none of these checks, also refuses
        // them; a URI first seen by put is therefore stored.
        if(!allowed) noCache.add(uri.toString());
        return allowed;
    }

    @Override
    public CacheResponse get(URI uri, String request_method, Map request_headers) throws IOException {
        // A hit needs the cache file to exist; otherwise null makes the connection fetch from the
        // network.
        if(cacheAllowed(uri, request_method, request_headers)) {
            System.out.println("Get:"+uri);
            File f = getFile(uri);
            if(f!=null && f.exists())
                return new MyCacheResponse(f.getAbsolutePath());
        }
        return null;
    }
    
    @Override
    public CacheRequest put(URI uri, URLConnection urlc) throws IOException 
    {        
        File f = getFile(uri);
        urlc.getHeaderFields();
        if(f!=null && !noCache.contains(uri.toString())) return new MyCacheRequest(f.getAbsolutePath(),urlc.getHeaderFields());
        return null;
    }
    
    private class MyCacheResponse extends CacheResponse{
        
        FileInputStream fis;
        Map<String,List<String>> headers;
        public MyCacheResponse(String f){
            try {
                fis = new FileInputStream(new File(f));
                // The filter runs for each class descriptor in the stream, so a file holding any
                // other type fails before that type is instantiated.
                ObjectInputStream ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if(!isHeaderType(desc.getName())) throw new InvalidClassException(desc.getName(), "unexpected type in cache file");
                        return super.resolveClass(desc);
                    }
                };
                // Any failure is swallowed, leaving headers null, and fis null too when the file
                // cannot be opened.
                this.headers = (Map<String,List<String>>)ois.readObject();
            } catch(Exception e){
            }
        }
        @Override
        public InputStream getBody() throws IOException {
            // The same stream, positioned after the header object, serves as the body.
            return fis;
        }

        @Override
        public Map<String, List<String>> getHeaders() throws IOException {
            return headers;
        }
    }
    
    
    
    private class MyCacheRequest extends CacheRequest{
        
        FileOutputStream fos;
        public MyCacheRequest(String f, Map <String,List<String>>headers) {
            try {
                File file = new File(f);
                System.out.println("Write Cache-File:" + file.getAbsolutePath());
                fos = new FileOutputStream(file);
                ObjectOutputStream out = new ObjectOutputStream(fos);
                // Headers go first so MyCacheResponse can read them before the body the caller
                // writes to fos.
                out.writeObject(headers);
            } catch (Exception e){
                // Only the message survives; the cause is dropped.
                throw new RuntimeException(e.getMessage());
            }
        }
        @Override
        public OutputStream getBody() throws IOException {
            return fos;
        }

        @Override
        public void abort() {
            try {
                // Closing ends the write; a failure here is only passed to Assert.debug.
                fos.close();
            } catch (Exception e) {
                Assert.debug(e);
            }
        }
    }
}
