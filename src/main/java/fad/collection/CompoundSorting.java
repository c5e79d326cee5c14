/*
 * Orders instances by a chain of comparators. Each comparator is consulted in turn, and the first
 * nonzero result decides the order. The compare method returns 0 only when every comparator ties
 * or when there are none.
 */
package fad.collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A collection of comparators which compares
 * the given instances 
 */

public class CompoundSorting<T> extends Sorting<T>
{
	final List<Comparator<? super T>> comparators;
	
	public CompoundSorting(final Comparator<? super T> one, final Comparator<? super T> another)
	{
		comparators = new ArrayList<Comparator<? super T>>(2);
		comparators.add(one);
		comparators.add(another);
	}
	
	/**
	 * The comparators are copied into a list of this object's own, so later changes to the source
	 * do not change the ordering.
	 */
	public CompoundSorting(final Iterable<? extends Comparator<? super T>> comparators)
	{
		this.comparators = new ArrayList<Comparator<? super T>>();
		
		for (Comparator<? super T> comparator : comparators)
		{
			this.comparators.add(comparator);
		}
		
	}
	
	@Override
	public int compare(final T leftInstance, final T rightInstance)
	{
		for (Comparator<? super T> comparator: comparators)
		{
			int rc = comparator.compare(leftInstance, rightInstance);
			
			if (rc != 0) return rc;
		}
		
		return 0;
	}
	
	@Override
	public int hashCode()
    {
		final int prime = 31;
	    int result = 1;
	    
	    // The comparators' hashes are combined in list order, so the same comparators in a
	    // different order usually give a different hash.
	    for (Comparator item : comparators) {
	        result = prime * result + item.hashCode();
	    }
	    return result;
    }
	
}
