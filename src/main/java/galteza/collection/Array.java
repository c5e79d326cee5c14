/*
 * Fixed-length sequence backed by an object array. The varargs constructor and both factories keep
 * the passed array itself, so later writes to that array show through; the size constructor starts
 * with every slot null.
 */
package galteza.collection;

import java.util.Iterator;

public class Array< T > implements Iterable< T > {

    final transient Object[] elements;

    public Array( int size ) {
        elements = new Object[ size ];
    }

    public Array( T... elements ) {
        this.elements = elements;
    }

    public static < T > Array< T > arrayOf( T... array ) {
        return new Array<>( array );
    }

    public static< E > Array< E > of( E... elements_ ) {
        return new Array< E >( elements_ );
    }

    public int size() {
        return elements.length;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @SuppressWarnings("unchecked")
    public T at( int index ) {
        return ( T ) elements[ index ];
    }

    @Override
    public Iterator< T > iterator() {
        return new AbstractIterator< T >() {
            private int i = 0;

            @Override
            protected T computeNext() {
                // A null from computeNext ends the iteration, so walking stops at the first null
                // slot rather than at size().
                return i < size() ? at( i++ ) : null;
            }
        };
    }
}
