/*
 * Wraps a ListIterator and forwards all nine of its methods unchanged, so a subclass overrides
 * only the moves it changes. The index, remove, set and add rules are those of the wrapped
 * iterator.
 */
package fad.collection;

import java.util.ListIterator;

/**
 * A list iterator that hands every call on to the list iterator it decorates.
 */
public abstract class AbstractListIteratorDecorator<E> implements ListIterator<E>
{
	protected final ListIterator<E> iterator;

	protected AbstractListIteratorDecorator(ListIterator<E> iterator)
	{
		// Rejecting null here means no forwarding call meets a missing iterator; the field is
		// final and cannot be replaced later.
		if (iterator == null)
			throw new IllegalArgumentException("iterator must not be null");
		this.iterator = iterator;
	}

	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	public E next()
	{
		return iterator.next();
	}

	public boolean hasPrevious()
	{
		return iterator.hasPrevious();
	}

	public E previous()
	{
		return iterator.previous();
	}

	public int nextIndex()
	{
		return iterator.nextIndex();
	}

	public int previousIndex()
	{
		return iterator.previousIndex();
	}

	public void remove()
	{
		iterator.remove();
	}

	public void set(E e)
	{
		iterator.set(e);
	}

	public void add(E e)
	{
		iterator.add(e);
	}
}
