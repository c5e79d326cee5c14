package net.evvemex.idif.win32;

import fad.util.Assert;
import fad.util.SystemUtil;

import fusion.lang.Files;
import fusion.lang.Strings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class WinLaunchService extends AbstractLaunchService {

    private String WIN_OPEN_COMMAND = "rundll32 url.dll,FileProtocolHandler %s";

    @Override
    public boolean executePrivileged( String verb, String file, String param ) {
        // On Windows XP a privileged request goes through the plain native execute.
        if( SystemUtil.isWindowsXP() ) {
            return WinAPIWrapper.execute( verb, Strings.nullToEmpty( file ), Strings.nullToEmpty( param ) );
        }
        else {
            return WinAPIWrapper.executePrivileged( verb, Strings.nullToEmpty( file ), Strings.nullToEmpty( param ) );
        }
    }

    @Override
    public boolean execute( String verb, String file, String param ) {
        return WinAPIWrapper.execute( verb, Strings.nullToEmpty( file ), Strings.nullToEmpty( param ) );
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
        try {
            String target;
            if( pUrlToLaunch.getProtocol().equals("file") ) {
                // Percent escapes are decoded; a literal '+', and a '%' that starts no escape, stay as they are.
                String systemPath = new File(URLDecoder.decode(pUrlToLaunch.getPath().replace("+", "%2B").replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), "UTF-8")).getCanonicalPath();
                if( SystemUtil.isWindows2000() ) {
                    systemPath = Files.separatorsToWindows( systemPath );
                } else {
                    systemPath = Files.separatorsToUnix( systemPath );
                }
                target = "file:///" + systemPath;
            } else {
                target = pUrlToLaunch.toExternalForm();
            }
            String[] command = WIN_OPEN_COMMAND.split( " " );
            for( int i = 0; i < command.length; i++ ) {
                if( "%s".equals( command[i] ) ) {
                    command[i] = target;
                }
            }
            // true only means rundll32 was started. Any exception, including one from
            // getCanonicalPath or the decoding, goes to Assert.debug and yields false.
            Runtime.getRuntime().exec( command );
            return true;
        }
        catch( Exception e ) {
            Assert.debug( e );
            return false;
        }
    }
}
