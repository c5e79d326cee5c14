/*
 * Forwards every Queue method to the queue delegate() returns, so a subclass supplies that queue
 * and overrides only the calls it changes. delegate() is called again on each call and never
 * cached, so a subclass may hand back a different queue over time.
 */
package fad.util.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

/**
 * A queue that hands every call on to the queue delegate() returns; subclasses override the calls
 * they change.
 *
 * @param <E> Element type parameter.
 */
public abstract class Forwarding_queue<E> implements Queue<E>
{
  protected Forwarding_queue()
  {
  }

  /**
   * Bulk calls go straight to this queue, not through this class's add or remove, so overriding
   * one of those does not change addAll, removeAll or retainAll.
   */
  protected abstract Queue<E> delegate();

  @Override
  public boolean offer(E o)
  {
    return delegate().offer(o);
  }

  @Override
  public E poll()
  {
    return delegate().poll();
  }

  @Override
  public E remove()
  {
    return delegate().remove();
  }

  @Override
  public E peek()
  {
    return delegate().peek();
  }

  @Override
  public E element()
  {
    return delegate().element();
  }

  @Override
  public int size()
  {
    return delegate().size();
  }

  @Override
  public boolean isEmpty()
  {
    return delegate().isEmpty();
  }

  @Override
  public boolean contains(Object o)
  {
    return delegate().contains(o);
  }

  @Override
  public Iterator<E> iterator()
  {
    // This is the delegate's own iterator, so removing through it changes the delegate directly
    // and bypasses any overridden remove.
    return delegate().iterator();
  }

  @Override
  public Object[] toArray()
  {
    return delegate().toArray();
  }

  @Override
  public <T> T[] toArray(T[] a)
  {
    return delegate().toArray(a);
  }

  @Override
  public boolean add(E e)
  {
    return delegate().add(e);
  }

  @Override
  public boolean remove(Object o)
  {
    return delegate().remove(o);
  }

  @Override
  public boolean containsAll(Collection<?> c)
  {
    return delegate().containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends E> c)
  {
    return delegate().addAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c)
  {
    return delegate().removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c)
  {
    return delegate().retainAll(c);
  }

  @Override
  public void clear()
  {
    delegate().clear();
  }

  @Override
  public String toString()
  {
    return delegate().toString();
  }
}
