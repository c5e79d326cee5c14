package fad.collection;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterator helpers.
 */
public class Iterators
{
	protected Iterators()
	{
	}

	/**
	 * An iterator whose elements come from computeNext(), one at a time and only when needed;
	 * computeNext() returns null when there are no more (so null cannot be an element).
	 */
	public static abstract class Iterator_base<E> implements Iterator<E>
	{
		private E next;
		private boolean computed;
		private boolean ended;

		protected Iterator_base()
		{
		}

		/** The next element, or null at the end. */
		protected abstract E computeNext();

		public static <E> Iterator_base<E> emptyIterator()
		{
			return new Iterator_base<E>()
			{
				@Override
				protected E computeNext()
				{
					return null;
				}
			};
		}

		@Override
		public boolean hasNext()
		{
			if (ended)
				return false;
			if (!computed)
			{
				next = computeNext();
				computed = true;
				if (next == null)
					ended = true;
			}
			return !ended;
		}

		/** The next element; at the end null, as the callers of XML_element.element_iterator() read it. */
		@Override
		public E next()
		{
			if (!hasNext())
				return null;
			computed = false;
			E result = next;
			next = null;
			return result;
		}
	}

	/** Passes an iterator's elements through and remembers the one last returned. */
	public static class Iterator_adapter<E> implements Iterator<E>
	{
		private final Iterator<E> iterator;
		private E current;

		public Iterator_adapter(Iterator<E> iterator)
		{
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext()
		{
			return iterator.hasNext();
		}

		@Override
		public E next()
		{
			current = iterator.next();
			return current;
		}

		/** The element next() returned last, null before the first call. */
		public E current()
		{
			return current;
		}

		@Override
		public void remove()
		{
			iterator.remove();
		}
	}

	/** Adds every remaining element through the collection's add; true when it changed. */
	public static <E> boolean addAll(Collection<E> collection, Iterator<? extends E> iterator)
	{
		boolean changed = false;
		while (iterator.hasNext())
			changed |= collection.add(iterator.next());
		return changed;
	}
}
