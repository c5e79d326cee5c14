package fad.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * List helpers.
 */
public class Lists
{
	protected Lists()
	{
	}

	/**
	 * A list that cannot be changed; every mutator throws UnsupportedOperationException.
	 * Subclasses may serve get and size from elsewhere.
	 */
	public static class ImmutableList<E> extends AbstractList<E> implements RandomAccess
	{
		private final Object[] elements;

		@SafeVarargs
		public ImmutableList(E... elements)
		{
			this.elements = elements.clone();
		}

		@Override
		@SuppressWarnings("unchecked")
		public E get(int index)
		{
			if (index < 0 || index >= elements.length)
				throw new IndexOutOfBoundsException("index " + index + ", size " + elements.length);
			return (E) elements[index];
		}

		@Override
		public int size()
		{
			return elements.length;
		}
	}

	/** A snapshot of the collection that cannot be changed. */
	@SuppressWarnings("unchecked")
	public static <E> ImmutableList<E> immutableListOf(Collection<? extends E> elements)
	{
		return new ImmutableList<E>((E[]) elements.toArray());
	}

	@SafeVarargs
	public static <E> ImmutableList<E> immutableListOf(E... elements)
	{
		return new ImmutableList<E>(elements);
	}

	/** A modifiable list of the elements. */
	@SafeVarargs
	public static <E> List<E> newList(E... elements)
	{
		List<E> list = new ArrayList<E>(elements.length);
		java.util.Collections.addAll(list, elements);
		return list;
	}
}
