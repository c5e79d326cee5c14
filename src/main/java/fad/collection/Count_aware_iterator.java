package fad.collection;

import core.Count_aware;

/**
 * A count aware iterator
 */
public abstract class Count_aware_iterator<E> extends Iterators.Iterator_base<E> implements Count_aware
{
}
