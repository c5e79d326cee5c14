package fad.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tells its listener when a weakly held referent has been collected, handing over the object that
 * was registered with it. One daemon thread serves all watchers.
 */
public class ReferenceQueueWatcher<T> {

  public interface ObjectRemovedListener<T> {
    void objectRemoved(T obj);
  }

  private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
  /** Keeps the references themselves reachable until they are enqueued. */
  private static final Set<Watched_reference<?>> PENDING = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  static {
    Thread thread = new Thread(ReferenceQueueWatcher::drain, "ReferenceQueueWatcher");
    thread.setDaemon(true);
    thread.start();
  }

  private final ObjectRemovedListener<T> listener;

  public ReferenceQueueWatcher(ObjectRemovedListener<T> listener) {
    this.listener = listener;
  }

  /** Reports obj once referent has been collected. */
  public void addReferenceObject(T obj, Object referent) {
    PENDING.add(new Watched_reference<>(this, obj, referent));
  }

  /** Reports obj once obj itself has been collected (the listener then gets null). */
  public void addReferenceObject(T obj) {
    PENDING.add(new Watched_reference<T>(this, null, obj));
  }

  private static void drain() {
    while (true) {
      Reference<?> ref;
      try {
        ref = QUEUE.remove();
      } catch (InterruptedException e) {
        return;
      }
      if (ref instanceof Watched_reference) {
        Watched_reference<?> watched = (Watched_reference<?>) ref;
        PENDING.remove(watched);
        try {
          watched.report();
        } catch (RuntimeException e) {
          Assert.debug(e);
        }
      }
    }
  }

  private static final class Watched_reference<T> extends WeakReference<Object> {
    private final ReferenceQueueWatcher<T> watcher;
    private final T obj;

    Watched_reference(ReferenceQueueWatcher<T> watcher, T obj, Object referent) {
      super(referent, QUEUE);
      this.watcher = watcher;
      this.obj = obj;
    }

    void report() {
      watcher.listener.objectRemoved(obj);
    }
  }
}
