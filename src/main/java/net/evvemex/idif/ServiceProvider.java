/*
 * Maps a service name to a service object; the implementations here return null for unknown names.
 */
package net.evvemex.idif;

public interface ServiceProvider {

    public Object getService( String name );
}
