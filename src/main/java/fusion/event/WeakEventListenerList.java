package fusion.event;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import fad.collection.Weak_copy_on_write_array_set;

/**
 * Event listeners held through weak references: a listener nobody else keeps is dropped by the
 * garbage collector. Iterating goes over a snapshot, so listeners may be added or removed while
 * an event is delivered.
 */
public class WeakEventListenerList<T> implements Iterable<T> {
  private final Set<T> listeners = new Weak_copy_on_write_array_set<>();

  public void add(T listener) {
    listeners.add(listener);
  }

  public void remove(T listener) {
    listeners.remove(listener);
  }

  /** A copy of the live listeners, in the order they were added. */
  public Set<T> getListeners() {
    return new LinkedHashSet<>(listeners);
  }

  @Override
  public Iterator<T> iterator() {
    return getListeners().iterator();
  }
}
