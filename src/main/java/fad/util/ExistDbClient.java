/*
 * Runs the interactive database client with ../ima/config added as a search directory and the
 * custom URL handlers installed first.
 */
package fad.util;

import java.io.File;
import java.net.URL;

import org.exist.client.InteractiveClient;

/**
 *
 * requires: org.exist.client.InteractiveClient
 *
 */
public class ExistDbClient {
    
    public static void main(String[] args)
    {
        SystemUtil.addSearchDirectory(new File("../ima/config").getAbsolutePath());
        // The factory can be set only once per JVM; a second call throws an Error.
        URL.setURLStreamHandlerFactory(new DefaultUrlStreamHandler());
        
        InteractiveClient.main(args);
    }
    
}
