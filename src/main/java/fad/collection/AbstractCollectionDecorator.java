/*
 * Forwards every Collection method to the wrapped collection, always fetched through
 * getCollection(), so a subclass may override that getter to supply the target. The target is
 * given either at construction, where null is rejected, or later through setCollection, which
 * accepts any value. With the no-argument constructor, every call fails with a
 * NullPointerException until a collection is set.
 */
package fad.collection;

import java.util.Collection;
import java.util.Iterator;

/**
 * A collection that hands every call on to the collection it decorates; subclasses override the
 * calls they change.
 */
public abstract class AbstractCollectionDecorator<E> implements Collection<E>
{
	/**
	 * Protected so subclasses can reach it directly; the methods here still go through
	 * getCollection.
	 */
	protected Collection<E> collection;

	/** For subclasses that set the collection later with setCollection. */
	protected AbstractCollectionDecorator()
	{
	}

	protected AbstractCollectionDecorator(Collection<E> collection)
	{
		if (collection == null)
			throw new IllegalArgumentException("collection must not be null");
		this.collection = collection;
	}

	/**
	 * Every forwarding method reads its target here, so overriding this redirects them all.
	 */
	protected Collection<E> getCollection()
	{
		return collection;
	}

	protected void setCollection(Collection<E> collection)
	{
		this.collection = collection;
	}

	public int size()
	{
		return getCollection().size();
	}

	public boolean isEmpty()
	{
		return getCollection().isEmpty();
	}

	public boolean contains(Object o)
	{
		return getCollection().contains(o);
	}

	public Iterator<E> iterator()
	{
		return getCollection().iterator();
	}

	public Object[] toArray()
	{
		return getCollection().toArray();
	}

	public <T> T[] toArray(T[] a)
	{
		return getCollection().toArray(a);
	}

	public boolean add(E e)
	{
		return getCollection().add(e);
	}

	public boolean remove(Object o)
	{
		return getCollection().remove(o);
	}

	public boolean containsAll(Collection<?> c)
	{
		return getCollection().containsAll(c);
	}

	public boolean addAll(Collection<? extends E> c)
	{
		return getCollection().addAll(c);
	}

	public boolean removeAll(Collection<?> c)
	{
		return getCollection().removeAll(c);
	}

	public boolean retainAll(Collection<?> c)
	{
		return getCollection().retainAll(c);
	}

	public void clear()
	{
		getCollection().clear();
	}

	@Override
	public boolean equals(Object o)
	{
		// Apart from identity, this asks the wrapped collection whether it equals o. A decorator
		// around a list therefore equals a list with the same elements, while a comparison from
		// the other side depends on that object's own equals.
		return o == this || getCollection().equals(o);
	}

	@Override
	public int hashCode()
	{
		// Takes the wrapped collection's hash, matching equals.
		return getCollection().hashCode();
	}

	@Override
	public String toString()
	{
		return getCollection().toString();
	}
}
