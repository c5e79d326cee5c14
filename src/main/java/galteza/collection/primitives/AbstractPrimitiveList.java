/*
 * Adds a whole-range sort, from 0 to capacity, built on the abstract ranged sort.
 */
package galteza.collection.primitives;

public abstract class AbstractPrimitiveList extends AbstractPrimitiveCollection {

    public void sort() {
        sort( 0, capacity() );
    }

    public abstract void sort( int index_begin, int index_end );
}
