/*
 * Growable sequence backed by an object array whose first size slots hold the elements. Each add
 * and insert calls reserve first, so the slot written always fits.
 */
package galteza.collection;

import java.util.Iterator;

public class Vector< T > implements Iterable< T > {

    transient Object[] elements;

    int size;

    public Vector() {
        this( 1 );
    }

    public Vector( int initial_size ) {
        elements = new Object[ initial_size ];
    }

    public int size() {
        return size;
    }

    public int capacity() {
        return elements.length;
    }

    public void reserve( int required ) {
        elements = reserve( required, elements );
    }

    @SuppressWarnings({"unchecked", "SuspiciousSystemArraycopy"})
    protected T[] reserve( int required, Object[] elements ) {
        int length = elements.length;
        if (required > length) {
            Object[] new_elements;
            // Grows to one and a half times the request, rounded down: a request of 2 gives (2 * 3
            // + 1) / 2 = 3 slots. The old slots are copied and the rest stay null.
            new_elements = new Object[ ( required * 3 + 1 ) / 2 ];
            System.arraycopy( elements, 0, new_elements, 0, length );
            return ( T[] ) new_elements;
        }
        return ( T[] ) elements;
    }

    @SuppressWarnings("unchecked")
    public T at( int i ) {
        return ( T ) elements[ i ];
    }

    public void insert( int pos, T what ) {
        reserve( size + 1 );
        // Shifts the tail right by one to open slot pos; when pos equals size nothing moves and
        // the call acts as an append.
        if (pos != size) {
            System.arraycopy( elements, pos, elements, pos + 1, size - pos );
        }
        elements[ pos ] = what;
        size++;
    }

    public void add( T item ) {
        reserve( size() + 1 );
        elements[ size++ ] = item;
    }

    @Override
    public Iterator< T > iterator() {
        return new AbstractIterator< T >() {
            private int i = 0;

            @Override
            protected T computeNext() {
                // As in Array, a stored null ends iteration early, because computeNext uses null
                // as the end mark.
                return i < size() ? at( i++ ) : null;
            }
        };
    }
}
