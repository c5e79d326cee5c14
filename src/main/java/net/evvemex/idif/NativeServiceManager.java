/*
 * Chooses one platform ServiceProvider per manager and hands out services by name.
 * getServiceManager keeps a lazily created shared instance, which the static DesktopSystem methods
 * use.
 */
package net.evvemex.idif;

import fad.util.SystemUtil;

import net.evvemex.idif.gnome.GnomeServiceProvider;
import net.evvemex.idif.osx.OSXServiceProvider;
import net.evvemex.idif.win32.WinServiceProvider;

public class NativeServiceManager {

    public static final String LAUNCH_SERVICE = "launchService";

    private static NativeServiceManager INSTANCE = null;

    private ServiceProvider serviceProvider = null;

    public NativeServiceManager() {
        // The checks run in the order Windows, macOS, Unix, and the first match wins. On any other
        // system the provider stays null, and the error only appears on the first lookup.
        if( SystemUtil.is_windows() ) {
            serviceProvider = new WinServiceProvider();
        } else if( SystemUtil.is_mac() ) {
            serviceProvider = new OSXServiceProvider();
        } else if( SystemUtil.is_unix() ) {
            serviceProvider = new GnomeServiceProvider();
        }
    }

    public LaunchService getLaunchService() {
        // With the providers shown, each call builds a fresh launch service.
        return (LaunchService)getService( LAUNCH_SERVICE );
    }

    public Object getService( String name ) {
        return getServiceProvider().getService( name );
    }

    public ServiceProvider getServiceProvider() {
        if( serviceProvider == null ) {
            throw new IllegalArgumentException( "no ServiceProvider available for this operating system" );
        }
        return serviceProvider;
    }

    public synchronized static NativeServiceManager getServiceManager() {
        if( INSTANCE == null ) {
            INSTANCE = new NativeServiceManager();
        }
        return INSTANCE;
    }
}
