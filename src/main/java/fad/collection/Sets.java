/*
 * Builds modifiable hash sets from a varargs array, one unordered and one keeping insertion order;
 * duplicate elements collapse into one.
 */
package fad.collection;

import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Set helpers.
 */
public class Sets
{
	protected Sets()
	{
	}

	@SafeVarargs
	public static <E> HashSet<E> newHashSet(E... elements)
	{
		// Capacity is twice the element count but at least 16, so 20 elements ask for 40 slots and
		// 3 elements for 16.
		HashSet<E> set = new HashSet<E>(Math.max(16, elements.length * 2));
		java.util.Collections.addAll(set, elements);
		return set;
	}

	/** Keeps the order of the elements. */
	@SafeVarargs
	public static <E> LinkedHashSet<E> newLinkedHashSet(E... elements)
	{
		LinkedHashSet<E> set = new LinkedHashSet<E>(Math.max(16, elements.length * 2));
		java.util.Collections.addAll(set, elements);
		return set;
	}
}
