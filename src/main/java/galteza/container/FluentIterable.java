package galteza.container;

public interface FluentIterable< V > extends Iterable< V > {
    static< V > FluentIterable< V > fluentIterableOf( final Iterable< V > iterable ) {
        return () -> iterable.iterator();
    }

    @SuppressWarnings("unchecked")
    default V[] arrayCopy( int size ) {
        Object[] array;
        int index;
        array = new Object[ size ];
        index = 0;
        for ( V element : this ) {
            array[ index++ ] = element;
        }
        return ( V[] ) array;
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
