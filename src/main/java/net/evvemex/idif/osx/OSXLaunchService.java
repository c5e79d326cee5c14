/*
 * Opens files and URLs on macOS. File URLs go to java.awt.Desktop and other URLs to the open
 * command. If either raises an IOException, it retries with open -a aimed at the Finder
 * application. Files are converted to URLs through toURI and routed through open(URL).
 */
package net.evvemex.idif.osx;

import fad.util.Assert;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import net.evvemex.idif.win32.AbstractLaunchService;

import org.apache.commons.io.IOUtils;

public class OSXLaunchService extends AbstractLaunchService {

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
            return open( pFileToLaunch.toURI().toURL() );
        } catch( MalformedURLException e ) {
            Assert.debug( e );
            return false;
        }
    }

    @Override
    public boolean open( URL pUrlToLaunch ) {
        String target = pUrlToLaunch.toExternalForm();
        try {
            if( pUrlToLaunch.getProtocol().equalsIgnoreCase( "file" ) ) {
                // Set before the desktop open so that the Finder fallback gets the plain path, not the URL.
                URI uri = pUrlToLaunch.toURI();
                File f = new File( uri );
                target = f.getPath();
                Desktop.getDesktop().open( f );
                return true;
            }
            else {
                Runtime.getRuntime().exec( new String[]{"open",  target} );
                return true;
            }
        } catch( IOException e ) {
            // An IOException from Desktop.open or from starting open triggers exactly one retry
            // through Finder. The method returns false only if that process cannot be started
            // either.
            try {
                Runtime.getRuntime().exec( new String[]{"open", "-a", "/System/Library/CoreServices/Finder.app", target} );
                return true;
            } catch( IOException ex ) {
                Assert.debug( ex );
                return false;
            }
        }
        catch (Exception e){
            Assert.debug( e );
        }
        return false;
    }

    /**
     * Runs open on a fixed local PDF and copies the process's error output, then its standard
     * output, to System.out.
     */
    public static void main(String[] args) {
        try {
            Process process = Runtime.getRuntime().exec( new String[]{"open", "/Users/exampleuser/Library/Application Support/ExampleVendor/IMA/paper/000/000/001/111.pdf"} );
            IOUtils.copy(process.getErrorStream(), System.out );
            IOUtils.copy(process.getInputStream(), System.out );
        } catch( Exception e ) {
            Assert.debug( e );
        }
    }
}
