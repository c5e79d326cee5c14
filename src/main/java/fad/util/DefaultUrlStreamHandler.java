/*
 * Supplies custom URL protocol handlers: "iml" URLs resolve to local resource files that are
 * decrypted on read unless SystemUtil.IDE_MODE is set, "http" URLs get an HttpURLConnection
 * subclass, "cid" is refused, and any other protocol is left to the JVM's built-in handlers.
 * Loading the class also installs a process-wide cookie manager. FADURLConnection turns a URL into
 * the stylesheet transformation of a sibling XML document, fully buffered in memory.
 */
package fad.util;

import fusion.lang.Files;
import fusion.lang.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;

import net.evvemex.crypt.String_encrypter;

public class DefaultUrlStreamHandler implements URLStreamHandlerFactory {

    static {
        // Runs once at class initialization, before any handler exists; the null store makes
        // CookieManager keep cookies in memory, and ACCEPT_ALL keeps cookies from every host for
        // all later URL connections in the JVM.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Inner rather than static, so it can only be created through a factory instance, as
     * createURLStreamHandler does.
     */
    private class IMLStreamHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String path = u.getFile();
            // Only the file part of the URL is used; host and query play no role.
            File realPath = SystemUtil.getResourceAsFile(DefaultUrlStreamHandler.class, path);
            return new CryptedURLConnection(realPath);
        }
    }
    
    /**
     * One instance is shared by every connection for all decrypting reads.
     */
    private static String_encrypter encrypter = new String_encrypter();

    private static class CryptedURLConnection extends URLConnection {

        private final File file;
        
        public CryptedURLConnection(File url) throws MalformedURLException {
            // The resolved file's own file: URL becomes the connection URL, so getURL reports that
            // location rather than the iml URL.
            super(url.toURI().toURL());
            this.file = url;
        }

        /**
         * Nothing needs opening ahead of time; the file is opened in getInputStream.
         */
        @Override
        public void connect() throws IOException {
        }

        @Override
        public InputStream getInputStream() throws IOException 
        {
            // A new stream is opened on each call, and the caller must close it.
            InputStream is = new FileInputStream(file);
            
            // in the IDE the resources are stored unencrypted
            if(SystemUtil.IDE_MODE)
            {
                return is;
            }
            
            try 
            {
                return encrypter.getDecryptingInputStream(is);
            }
            catch(Exception e)
            {
                // A failure while setting up decryption becomes an IOException naming the file's
                // canonical path; the original exception is not attached as cause.
                throw new IOException(e.getMessage() + ": " + file.getCanonicalPath());
            }
        }
        
        
    }
    
    private static class FADStreamHandler extends URLStreamHandler
    {
        @Override
        protected URLConnection openConnection(URL u) throws IOException 
        {
            return new FADURLConnection(u);
        }
    }
    
    
    private static class FADURLConnection extends URLConnection 
    {
        public FADURLConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException { 
        }

        @Override
        public InputStream getInputStream() throws IOException {
            try {
                // Example: a path of /docs/report.html keeps the extension from Files.getExtension
                // as the template key, is cut at its last dot to /docs/report and then joined with
                // .xml before loading.
                String path = getURL().getPath();
                String ext = Files.getExtension(path);
                
                // Converts separators to the platform form before the dot search.
                path = new File(path).getPath();
                int ext_idx = path.lastIndexOf('.');
                if(ext_idx!=-1) path = path.substring(0, ext_idx);
                path = Strings.join(path, ".xml");
                
                Managed_document doc = Managed_document.load(path);
                Managed_stylesheet stylesheet = doc.configuration().getTemplate(ext);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole result is written to memory first, so the returned stream holds the
                // complete output and needs no cleanup.
                doc.transform(stylesheet, new StreamResult(out), doc.getURIResolver(), doc.getOutputResolver(), doc.getParameters());
                byte[] doc_data = out.toByteArray();
                return new ByteArrayInputStream(doc_data);
            } catch(Managed_exception mx) {
                // Document errors keep their cause but reach callers only as IOException.
                throw new IOException(mx);
            }
        }
        
        
    }
    
    private static Map<URL,String> open_connections = new HashMap<URL,String>();
    
    private class CachingHttpStreamHandler extends URLStreamHandler
    {
        @Override
        protected URLConnection openConnection(URL u) throws IOException 
        {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(final URL u, Proxy proxy) throws IOException 
        {
            // Each override only calls the superclass, so the connection behaves like the standard
            // HTTP connection, opened with the given proxy, which is null when the one-argument
            // form is used.
            return new sun.net.www.protocol.http.HttpURLConnection(u, proxy){
                
                @Override
                public void connect() throws IOException 
                {
                    super.connect();
                }

                @Override
                public void disconnect() 
                {
                    super.disconnect();
                }

                @Override
                public synchronized InputStream getInputStream() throws IOException {
                    return super.getInputStream();
                }
                
            };
        }
        
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocolName) 
    {
        // Matching ignores case; "cid" fails at once with UnsupportedOperationException instead of
        // falling back to a default handler.
        switch(protocolName.toLowerCase())
        {
            case "iml":
                return new IMLStreamHandler();
            case "cid":
                throw new UnsupportedOperationException();
            case "http":
                return new CachingHttpStreamHandler();
        }
        // Null tells java.net.URL to use its built-in handler for this protocol.
        return null;
    }
    
}
