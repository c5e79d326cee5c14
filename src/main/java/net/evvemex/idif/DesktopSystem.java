/*
 * Static entry points that pass execute, privileged execute and URL opening to the launch service
 * of the shared NativeServiceManager and return its success flag. They throw
 * IllegalArgumentException when no provider matches the operating system.
 */
package net.evvemex.idif;

import fad.util.Assert;

import java.net.MalformedURLException;
import java.net.URL;

public class DesktopSystem {

    public static boolean execute( String pVerb, String pFile, String pParameters ) {
        return NativeServiceManager.getServiceManager().getLaunchService().execute( pVerb, pFile, pParameters );
    }

    public static boolean executePrivileged( String pVerb, String pFile, String pParameters ) {
        return NativeServiceManager.getServiceManager().getLaunchService().executePrivileged( pVerb, pFile, pParameters );
    }

    public static boolean open( URL pURL ) {
        return NativeServiceManager.getServiceManager().getLaunchService().open( pURL );
    }

    public static void main( String[] args ) {
        try {
            // Opens a fixed web URL. A malformed URL goes to Assert.debug instead of propagating.
            DesktopSystem.open( new URL( "http://www.google.de" ) );
        } catch( MalformedURLException e ) {
            Assert.debug( e );
        }
    }
}
