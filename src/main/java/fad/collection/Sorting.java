package fad.collection;

import java.text.Collator;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import fusion.lang.Functions;

/**
 * A comparator with helpers to derive and combine orderings.
 */
public abstract class Sorting<T> implements Comparator<T>
{
	/**
	 * Compares the string forms of any two objects in German dictionary order (umlauts next to
	 * their base letters); null sorts first.
	 */
	@SuppressWarnings("rawtypes")
	public static final Sorting LEXICAL_COMPARATOR = new Sorting<Object>()
	{
		private final Collator collator = Collator.getInstance(Locale.GERMAN);

		@Override
		public int compare(Object left, Object right)
		{
			if (left == right)
				return 0;
			if (left == null)
				return -1;
			if (right == null)
				return 1;
			return collator.compare(left.toString(), right.toString());
		}
	};

	protected Sorting()
	{
	}

	/** The natural order of Comparable values. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static <C extends Comparable> Sorting<C> natural()
	{
		return new Sorting<C>()
		{
			@Override
			public int compare(C left, C right)
			{
				return left.compareTo(right);
			}
		};
	}

	/**
	 * This order applied to what the function gives for each element. The function's type
	 * parameters are result first, then argument.
	 */
	public <F> Sorting<F> onResultOf(final Functions.Function<? extends T, ? super F> function)
	{
		final Sorting<T> self = this;
		return new Sorting<F>()
		{
			@Override
			public int compare(F left, F right)
			{
				return self.compare(function.apply(left), function.apply(right));
			}
		};
	}

	/** This order, with ties broken by the other comparator. */
	public Sorting<T> compound(Comparator<? super T> other)
	{
		return new CompoundSorting<T>(this, other);
	}

	/** The greatest element; of equal greatest ones the first. Empty throws NoSuchElementException. */
	public <E extends T> E max(Iterable<E> elements)
	{
		Iterator<E> it = elements.iterator();
		E max = it.next();
		while (it.hasNext())
		{
			E e = it.next();
			if (compare(e, max) > 0)
				max = e;
		}
		return max;
	}

	/** A number that orders otherwise incomparable objects consistently during one run. */
	protected int identifyCode(Object object)
	{
		return System.identityHashCode(object);
	}
}
