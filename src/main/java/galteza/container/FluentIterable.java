/*
 * Iterable whose default methods copy its iteration into arrays, filling from index zero in
 * iteration order.
 */
package galteza.container;

public interface FluentIterable< V > extends Iterable< V > {
    static< V > FluentIterable< V > fluentIterableOf( final Iterable< V > iterable ) {
        return () -> iterable.iterator();
    }

    default Object[] arrayCopy( int size ) {
        Object[] array;
        int index;
        // The caller picks the size; more elements than size throw ArrayIndexOutOfBoundsException,
        // while fewer leave trailing nulls.
        array = new Object[ size ];
        index = 0;
        for ( V element : this ) {
            array[ index++ ] = element;
        }
        return array;
    }

    default V[] copyTo( V[] array ) {
        int index;
        index = 0;
        for ( V element : this) {
            array[ index++ ] = element;
        }
        return array;
    }

}
