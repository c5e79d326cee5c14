package fad.collection;

import java.util.Iterator;

/**
 * An iterator that hands every call on to the iterator it decorates.
 */
public abstract class AbstractIteratorDecorator<E> implements Iterator<E>
{
	protected final Iterator<E> iterator;

	protected AbstractIteratorDecorator(Iterator<E> iterator)
	{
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

	public void remove()
	{
		iterator.remove();
	}
}
