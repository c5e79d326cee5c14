/*
 * Polls the modification time of watched files once a second and notifies listeners of each
 * change. All monitors share one daemon thread. Each scheduled task reaches its monitor only
 * through a weak reference, so the monitor can be garbage-collected, after which its task cancels
 * itself.
 */
package fad.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import fad.collection.Weak_copy_on_write_array_set;

/**
 * Watches files by polling their modification time every second and tells the listeners, which
 * it holds weakly, of each change.
 */
public class OldFileMonitor {
  private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "OldFileMonitor");
    t.setDaemon(true);
    return t;
  });

  private final Set<OldFileListener> listeners = new Weak_copy_on_write_array_set<>();
  private final Map<File, Long> files = new ConcurrentHashMap<>();

  public OldFileMonitor() {
    // A strong reference here would let the shared executor keep every monitor alive forever.
    WeakReference<OldFileMonitor> ref = new WeakReference<>(this);
    // The holder lets the lambda reach its own future, which exists only after
    // scheduleWithFixedDelay returns; the one-second initial delay normally sets it before the
    // first run.
    ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
    task[0] = POLLER.scheduleWithFixedDelay(() -> {
      OldFileMonitor monitor = ref.get();
      if (monitor != null) {
        monitor.poll();
      } else if (task[0] != null) {
        task[0].cancel(false);
      }
    }, 1, 1, TimeUnit.SECONDS);
  }

  public void addListener(OldFileListener listener) {
    listeners.add(listener);
  }

  public void addFile(File file) {
    // The absolute path makes a relative and an absolute name share one entry. A file that is
    // missing records 0, so creating it later reports a change.
    files.put(file.getAbsoluteFile(), file.lastModified());
  }

  private void poll() {
    for (Map.Entry<File, Long> entry : files.entrySet()) {
      long modified = entry.getKey().lastModified();
      if (modified != entry.getValue()) {
        // The stored time is updated before listeners run, so each change is reported once.
        entry.setValue(modified);
        for (OldFileListener listener : listeners) {
          try {
            listener.fileChanged(entry.getKey());
          } catch (RuntimeException e) {
            // A listener's runtime exception is only logged, so the other listeners and files are
            // still processed.
            Assert.debug(e);
          }
        }
      }
    }
  }
}
