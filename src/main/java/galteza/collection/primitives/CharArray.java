/*
 * Wraps a char array held by reference, with checked and unchecked reads plus sort and binary
 * search over ranges.
 */
package galteza.collection.primitives;

import java.util.Arrays;

import galteza.core.Assert;

public class CharArray extends AbstractPrimitiveList {

    public CharArray( char... chars ) {
        this.chars = chars;
    }

    final char[] chars;

    public char get( int index ) {
        Assert.validIndex( index, capacity() );
        return getUnchecked( index );
    }

    public char getUnchecked( int index ) {
        return chars[ index ];
    }

    public int binsearch( char value ) {
        return binsearch( value, 0, capacity() );
    }

    public int binsearch( char value, int from, int to ) {
        // The range from..to excludes to and must already be sorted; a miss returns minus the
        // insertion point minus one.
        return Arrays.binarySearch( chars, from, to, value );
    }

    @Override
    public void sort( int from, int to ) {
        Arrays.sort( chars, from, to );
    }

    @Override
    public int capacity() {
        return chars.length;
    }
}
