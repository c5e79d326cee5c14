/*
 * Watches registered directories and reports each create, delete or modify event inside them to
 * every added FileListener. The constructor starts a daemon thread that blocks on one shared
 * WatchService; addDirectory registers directories with that service and addEventHandler adds
 * listeners, and a listener only hears events that arrive after it was added. Listeners are called
 * on the daemon thread, one after another, with the event path resolved against its directory.
 */
package fad.util;

import fad.collection.Weak_copy_on_write_array_set;
import fad.util.FileListener.EventType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Set;

public class DirectoryObserver {

    private final WatchService watchService;
    private Thread daemon;

    public DirectoryObserver() throws IOException {
        FileSystem fs = FileSystems.getDefault();
        watchService = fs.newWatchService();
        // As a daemon the thread does not keep the JVM alive; it stops only when interrupted while
        // waiting.
        daemon = new Thread(new DirectoryObserverDaemon(), "DirectoryObserverDaemon");
        daemon.setDaemon(true);
        daemon.start();
    }

    private class DirectoryObserverDaemon implements Runnable {

        @Override
        public void run() {
            WatchKey key;
            while (true) {
                try {
                    key = watchService.take();
                } catch (InterruptedException ie) {
                    Assert.debug(ie);
                    break;
                }

                // Event contexts are names relative to the watched directory, hence the resolve
                // below.
                Path p = (Path) key.watchable();
                for (WatchEvent<?> e : key.pollEvents()) {
                    WatchEvent.Kind<?> k = e.kind();
                    if (k == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    Path file = p.resolve((Path) e.context());
                    // ENTRY_MODIFY and any other kind end up as MODIFIED.
                    EventType ev_type = EventType.MODIFIED;
                    if (k == StandardWatchEventKinds.ENTRY_CREATE) {
                        ev_type = EventType.CREATED;
                    } else if (k == StandardWatchEventKinds.ENTRY_DELETE) {
                        ev_type = EventType.DELETED;
                    }

                    // The reset comes before listeners run; if the key is no longer valid, for
                    // example after its directory was deleted, this event and the rest of the
                    // batch are not delivered and the outer loop goes back to waiting.
                    boolean valid = key.reset();
                    if (!valid) {
                        break;
                    }
                    for (FileListener l : weakEventListeners) {
                        l.onFileChanged(file.toFile(), ev_type);
                    }

                }
                // also a key with only overflow or no events is reset, so its directory reports again
                key.reset();
            }
        }
    };

    private final Set<FileListener> weakEventListeners = new Weak_copy_on_write_array_set<>();

    public void addDirectory(File folder) throws IOException {
        FileSystem fs = FileSystems.getDefault();
        // Registration is not recursive: only direct entries of this directory are reported, and
        // registering the same directory again returns the same key.
        fs.getPath(folder.getCanonicalPath()).register(watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);
    }

    public void addEventHandler(FileListener weak_listener) {
        weakEventListeners.add(weak_listener);
    }

}
