/*
 * Contract for watching a directory path, optionally including subdirectories, under an integer
 * notify filter. It has start and stop control and listener registration, and listeners are called
 * with the watcher as their argument.
 */
package net.evvemex.idif;

public interface FileSystemWatcher {

    public void start();

    public void stop();

    public boolean isRunning();

    public void addEventListener( FileSystemEventListener listener );

    public void removeEventListener( FileSystemEventListener listener );

    public String getDirPath();

    public void setDirPath( String dirPath );

    public boolean isIncludeSubdirectories();

    public void setIncludeSubdirectories( boolean includeSubdirectories );

    public int getNotifyFilter();

    public void setNotifyFilter( int notifyFilter );
}
