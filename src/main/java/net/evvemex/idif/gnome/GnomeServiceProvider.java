/*
 * Supplies a new GnomeLaunchService for each LAUNCH_SERVICE request and null for any other name; a
 * null name throws NullPointerException.
 */
package net.evvemex.idif.gnome;

import net.evvemex.idif.NativeServiceManager;
import net.evvemex.idif.ServiceProvider;

public class GnomeServiceProvider implements ServiceProvider {

    @Override
    public Object getService( String name ) {
        if( name.equals( NativeServiceManager.LAUNCH_SERVICE ) )
            return new GnomeLaunchService();
        return null;
    }
}
