/*
 * Opens files and URLs on Unix desktops by starting gnome-open as a separate process. A File is
 * first turned into a URL and then handled by open(URL).
 */
package net.evvemex.idif.gnome;

import fad.util.Assert;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import net.evvemex.idif.win32.AbstractLaunchService;

public class GnomeLaunchService extends AbstractLaunchService {

    @Override
    public boolean executePrivileged( String verb, String file, String param ) {
        return false;
    }

    @Override
    public boolean execute( String verb, String file, String param ) {
        return false;
    }

    @Override
    public boolean open( File pFileToLaunch ) {
        try {
            return open( pFileToLaunch.toURL() );
        } catch( MalformedURLException e ) {
            Assert.debug( e );
            return false;
        }
    }

    @Override
    public boolean open( URL pUrlToLaunch ) {
        String target = pUrlToLaunch.toExternalForm();
        // For file URLs only the path part is passed, so file:/home/u/a.pdf becomes /home/u/a.pdf.
        // Other URLs are passed in external form.
        if( "file".equalsIgnoreCase( pUrlToLaunch.getProtocol() ) ) {
            target = pUrlToLaunch.getFile();
        }
        try {
            Runtime.getRuntime().exec( new String[]{"gnome-open", target} );
            // true only means the process could be started; its exit status is not read.
            return true;
        } catch( IOException e ) {
            Assert.debug( e );
            return false;
        }
    }
}
