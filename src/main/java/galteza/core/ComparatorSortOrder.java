/*
 * Adapts a Comparator into a SortOrder: compare forwards to it, and equality, hash code and string
 * form are those of the comparator, so two instances built over equal comparators are equal.
 */
package galteza.core;

import java.util.Comparator;

public class ComparatorSortOrder<T> extends SortOrder<T> {
    final Comparator<T> c;
    ComparatorSortOrder(final Comparator<T> c) {
        // Rejects null with NullPointerException at construction rather than at the first compare.
        this.c = Assert.notNull(c);
    }
    @Override
    public int compare(final T a, final T b) {
       return c.compare(a, b);
    }
    
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if(other instanceof ComparatorSortOrder){
            final ComparatorSortOrder<?> o = (ComparatorSortOrder<?>) other;
            return c.equals(o.c);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return c.hashCode();
    }
    
    @Override
    public String toString() {
        return c.toString();
    }
    
}
