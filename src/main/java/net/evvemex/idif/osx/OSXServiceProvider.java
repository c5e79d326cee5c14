/*
 * Supplies a new OSXLaunchService for each LAUNCH_SERVICE request and null for any other name; a
 * null name throws NullPointerException.
 */
package net.evvemex.idif.osx;

import net.evvemex.idif.NativeServiceManager;
import net.evvemex.idif.ServiceProvider;

public class OSXServiceProvider implements ServiceProvider {

    @Override
    public Object getService( String name ) {
        if( name.equals( NativeServiceManager.LAUNCH_SERVICE ) )
            return new OSXLaunchService();
        return null;
    }
}
