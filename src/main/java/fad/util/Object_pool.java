package fad.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

/**
 * A pool of reusable objects: borrow() hands out an idle one or creates one, release() takes it
 * back while fewer than the maximum are idle.
 */
public class Object_pool<T> {
  private final Supplier<T> factory;
  private final int maxIdle;
  private final Deque<T> idle = new ArrayDeque<>();

  public Object_pool(Supplier<T> factory, int maxIdle) {
    this.factory = factory;
    this.maxIdle = maxIdle;
  }

  public synchronized T borrow() {
    T object = idle.pollFirst();
    return object != null ? object : factory.get();
  }

  /** Returns true when the object was kept for reuse. */
  public synchronized boolean release(T object) {
    if (object == null || idle.size() >= maxIdle) {
      return false;
    }
    idle.addFirst(object);
    return true;
  }
}
