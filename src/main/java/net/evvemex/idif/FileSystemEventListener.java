/*
 * Callback that receives the FileSystemWatcher whose watched location changed.
 */
package net.evvemex.idif;

public interface FileSystemEventListener {

    public void fileSystemChanged( FileSystemWatcher pWatcher );
}
