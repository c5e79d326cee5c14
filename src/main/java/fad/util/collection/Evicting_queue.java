package fad.util.collection;

import fad.collection.Iterators;
import fad.util.Assert;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

/**
 * Bounded queue. Once it reaches capacity removes the head element and then adds
 * requested element to the tail.
 *
 * @param <E> Element type parameter.
 */
public class Evicting_queue<E> extends Forwarding_queue<E>
{
  /** Delegate queue to handle operations forwarded from this class. */
  private final Queue<E> delegate;

  /**
   * Maximum queue size.
   */
  private final int max_size;

  /**
   * Creates new queue with given maximal size.
   *
   * @param max_size Maximum allowed size of the queue.
   */
  public Evicting_queue(int max_size)
  {
    // Zero is accepted; such a queue never holds an element.
    Assert.check_arg(max_size >= 0, "maxSize (%s) must >= 0", max_size);

    // The deque only starts at this capacity; the bound itself is kept by add.
    delegate = new ArrayDeque<>(max_size);
    this.max_size = max_size;
  }

  @Override
  protected Queue<E> delegate()
  {
    return delegate;
  }

  public int remaining_capacity()
  {
    return max_size - size();
  }

  @Override
  public boolean offer(E o)
  {
    // Offer never refuses: a full queue evicts its head instead, so this always reports true.
    return add(o);
  }

  @Override
  public boolean add(E o)
  {
    // Null is rejected before the zero-capacity shortcut, so it fails even when nothing would be
    // stored.
    fusion.lang.Assert.checkNotNull(o);
    // With capacity zero the element is dropped and never passed to dispose.
    if(max_size == 0)
      return true;
    // Evicting first keeps size at most max_size; remove() here is the overriding one, so the
    // evicted head is disposed.
    if(size() == max_size)
      remove();
    delegate.add(o);
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends E> collection)
  {
    if(collection.size() >= max_size)
    {
      clear();
      Iterator<? extends E> it = collection.iterator();
      // As with adding one by one, only the last max_size elements are kept.
      for(int i = collection.size() - max_size; i > 0 && it.hasNext(); i--)
        it.next();
      for(int i = 0; i < max_size && it.hasNext(); i++)
        super.add(it.next());
      return true;
    }
    // Each element passes through this queue's add, so overflow evicts and disposes the oldest
    // items one at a time.
    Iterators.addAll(this, collection.iterator());
    return true;
  }

  @Override
  public boolean contains(Object o)
  {
    return delegate().contains(fusion.lang.Assert.checkNotNull(o));
  }

  @Override
  public void clear()
  {
    // The copy lets dispose run only after the delegate is already emptied.
    ArrayList<E> items = new ArrayList<>(this);
    super.clear();
    for(int i = 0; i < items.size(); i++)
      dispose(items.get(i));
  }

  @Override
  public E remove()
  {
    E e = super.remove();
    dispose(e);
    return e;
  }

  @Override
  public boolean remove(Object o)
  {
    // dispose receives the argument, which is equal to the removed element but may be a different
    // instance; the cast is unchecked.
    boolean change = delegate().remove(fusion.lang.Assert.checkNotNull(o));
    if(change)
    {
      @SuppressWarnings("unchecked")
      E e = (E) o;
      dispose(e);
    }
    return change;
  }

  /**
   * Handler for removed element. This method is invoked when an element is removed from
   * this queue. Default handler is noop. Override to handle case when element has a
   * disposable resource (such as input stream or {@link AutoCloseable} implementation).
   *
   * @param e Element to be disposed.
   */
  protected void dispose(E e)
  {

  }
}
