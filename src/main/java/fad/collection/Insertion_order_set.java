/*
 * Keeps its elements in a LinkedHashSet and offers that insertion order through the SortedSet
 * interface. The comparator and the range methods find positions by walking the set with indexOf,
 * so each call takes time linear in the size. An element that is not in the set makes them throw
 * IllegalArgumentException.
 */
package fad.collection;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * A set whose order is the order in which its elements were added (adding an element again keeps
 * its place). headSet, tailSet and subSet return copies, not views.
 */
public class Insertion_order_set<E> extends AbstractSet<E> implements SortedSet<E>
{
	private final LinkedHashSet<E> elements = new LinkedHashSet<E>();

	public Insertion_order_set()
	{
	}

	@Override
	public boolean add(E e)
	{
		return elements.add(e);
	}

	@Override
	public boolean remove(Object o)
	{
		return elements.remove(o);
	}

	@Override
	public boolean contains(Object o)
	{
		return elements.contains(o);
	}

	@Override
	public Iterator<E> iterator()
	{
		return elements.iterator();
	}

	@Override
	public int size()
	{
		return elements.size();
	}

	@Override
	public void clear()
	{
		elements.clear();
	}

	/** Orders two members by when they were added. */
	@Override
	public Comparator<? super E> comparator()
	{
		// For example, after adding x, y and z, comparing z with x gives compare(2, 0), a positive
		// result.
		return (a, b) -> Integer.compare(indexOf(a), indexOf(b));
	}

	private int indexOf(Object o)
	{
		int i = 0;
		for (E e : elements)
		{
			// Matches by equals, with null matching null, so positions agree with the backing
			// set's membership.
			if (e == null ? o == null : e.equals(o))
				return i;
			i++;
		}
		throw new IllegalArgumentException("not in the set: " + o);
	}

	@Override
	public E first()
	{
		if (elements.isEmpty())
			throw new NoSuchElementException();
		return elements.iterator().next();
	}

	@Override
	public E last()
	{
		if (elements.isEmpty())
			throw new NoSuchElementException();
		E last = null;
		// Walks the whole set, since a LinkedHashSet iterates only forward.
		for (E e : elements)
			last = e;
		return last;
	}

	@Override
	public SortedSet<E> headSet(E toElement)
	{
		// toElement is excluded: for a, b, c, headSet(c) takes indexes 0 to 2, a copy holding a
		// and b.
		return range(0, indexOf(toElement));
	}

	@Override
	public SortedSet<E> tailSet(E fromElement)
	{
		return range(indexOf(fromElement), elements.size());
	}

	@Override
	public SortedSet<E> subSet(E fromElement, E toElement)
	{
		return range(indexOf(fromElement), indexOf(toElement));
	}

	private SortedSet<E> range(int from, int to)
	{
		List<E> list = new ArrayList<E>(elements);
		Insertion_order_set<E> result = new Insertion_order_set<E>();
		// When from >= to, as when fromElement comes after toElement in subSet, the result is an
		// empty set instead of an exception from subList.
		if (from < to)
			result.elements.addAll(list.subList(from, to));
		return result;
	}
}
