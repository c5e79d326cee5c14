/*
 * A two-key table stored in one flat row-major Object array, where cell (row, col) sits at row *
 * columnCount + col. Row and column keys each get a dense index in registration order, kept both
 * in a key-to-index map and in a key list. Writes by key register unknown keys, then call
 * ensure_capacity, which grows the array or re-lays it out whenever the column count, the row
 * stride, changes. Row, Column and the cell set are live views that read the array through the
 * index accessors.
 */
package galteza.container;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import galteza.collection.AbstractIterator;
import galteza.container.adapter.JcfArrayContainerAdapter;
import galteza.container.adapter.JcfMapAdapter;
import galteza.container.api.ImmutableArray;
import galteza.container.api.ImmutableMap;
import galteza.container.api.ImmutableSet;
import galteza.container.api.MutableArray;
import galteza.container.api.MutableMap;
import galteza.core.Assert;

public class Array_table< R, C, V > implements Table< R, C, V > {

    /**
     * Cells are laid out with a stride equal to the current column count; slots past rows * cols
     * are spare capacity.
     */
    private Object[] array_table = new Object[ 0 ];
    private final MutableArray< R > row_keys = new JcfArrayContainerAdapter<>( new ArrayList<>() );
    private final MutableArray< C > col_keys = new JcfArrayContainerAdapter<>( new ArrayList<>() );
    private final MutableMap< R, Integer > row_key_to_index;
    private final MutableMap< C, Integer > col_key_to_index;
    /**
     * Created on the first cellSet call and reused afterwards; it reads live state, so a single
     * instance stays valid.
     */
    private transient ImmutableSet< Table.Cell< R, C, V > > cellSet;

    //#  c o n s t r u c t o r s  #

    public Array_table( Iterable< R > rows, Iterable< C > cols ) {
        row_key_to_index = MutableMap.mutable_index_map_of( rows );
        col_key_to_index = MutableMap.mutable_index_map_of( cols );

        row_keys.append( rows );
        col_keys.append( cols );
        // With no old cells nothing is copied: 3 rows and 4 columns give a fresh 12-slot array,
        // since the grown capacity 0 * 3 / 2 + 1 = 1 is below 12.
        array_table = ensure_capacity(
            row_key_to_index.size(),
            col_key_to_index.size(),
            0,
            0 );
    }

    public Array_table( int rowCapacity, int colCapacity ) {
        array_table = new Object[ colCapacity * rowCapacity ];
        row_key_to_index = new JcfMapAdapter<>( new LinkedHashMap<>() );
        col_key_to_index = new JcfMapAdapter<>( new LinkedHashMap<>() );
    }

    public Array_table() {
        this( 5, 2 );
    }

    public int size() {
        // Counts every row-column position, whether filled or not.
        return row_key_to_index.size() * col_key_to_index.size();
    }

    @SuppressWarnings({"SuspiciousMethodCalls", "unchecked"})
    @Override
    public V at( Object row_key, Object col_key ) {
        Integer row_key_at = row_key_to_index.at( Assert.notNull( row_key ) );
        Integer col_key_at = col_key_to_index.at( Assert.notNull( col_key ) );

        // An unknown key on either axis yields null, the same result as a registered but empty
        // cell.
        return col_key_at != null && row_key_at != null
               ? at( row_key_at, col_key_at )
               : null;
    }

    @SuppressWarnings("unchecked")
    public V at( Integer row, Integer col ) {
        // Both indices are checked against the current key counts, and the stride is the current
        // column count, so row 2, column 1 with 3 columns reads slot 7.
        int row_key_order_index
            = row_key_order_index(
            Assert.validIndex( row, row_key_to_index.size() ),
            Assert.validIndex( col, col_key_to_index.size() ),
            col_key_to_index.size() );

        return ( V ) array_table[ row_key_order_index ];
    }

    @Override
    public ImmutableMap< C, V > row( R row_key ) {
        int old_row_count = row_key_to_index.size();
        // A new row key only adds rows and leaves the stride alone, so ensure_capacity either
        // keeps the array or copies the existing rows to the same starts.
        int row_key_idx = key_to_idx( row_key_to_index, row_keys, row_key );
        ensure_capacity( row_key_to_index.size(), col_key_to_index.size(), old_row_count, col_key_to_index.size() );
        return new Row( row_key_idx );
    }

    @Override
    public ImmutableMap< R, V > column( C col_key ) {
        int old_col_count = col_key_to_index.size();
        // When the key is new the stride changes, so ensure_capacity reallocates and copies each
        // old row to its new start.
        int col_key_idx = key_to_idx( col_key_to_index, col_keys, col_key );
        ensure_capacity( row_key_to_index.size(), col_key_to_index.size(), row_key_to_index.size(), old_col_count );
        return new Column( col_key_idx );
    }

    @Override
    public boolean containsRow( R row_key ) {
        return row_key_to_index.at( row_key ) != null;
    }

    // Returns the index of the key, registering it at the end if it is new.
    private < K > int key_to_idx( MutableMap< K, Integer > from,
                                  MutableArray< K > array,
                                  K key ) {
        // Using the current size as the index keeps indices dense from zero, and appending to the
        // key list at the same time keeps list position equal to index.
        Integer index = from.at( key );
        if (index == null) {
            index = from.size();
            from.insert( key, index );
            array.append( key );
        }
        return index;
    }

    @Override
    public void clear() {
        // Slots are nulled before the maps are cleared, because the loop bound needs the old row
        // and column counts; the array keeps its length.
        for (int i = 0; i < col_key_to_index.size() * row_key_to_index.size(); i++) {
            array_table[ i ] = null;
        }

        col_key_to_index.clear();
        row_key_to_index.clear();
        row_keys.clear();
        col_keys.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public V set( R row_key, C col_key, V value ) {
        int old_row_count = row_key_to_index.size();
        int row_key_idx = key_to_idx( row_key_to_index, row_keys, row_key );

        int old_col_count = col_key_to_index.size();
        // The new column count is predicted without registering the key, so the array is re-laid
        // out before the column index is assigned in the call below.
        int new_col_count = col_key_to_index.at( col_key ) == null
                            ? old_col_count + 1
                            : old_col_count;

        // The max of the new index plus one and the old count equals the row count after
        // registration. For 1 row and 1 column with both keys new, ensure_capacity(2, 2, 1, 1)
        // needs 4 slots, grows the 1-slot array to 4 and copies row 0's single cell; the value
        // then lands at 1 * 2 + 1 = 3.
        ensure_capacity( Math.max( row_key_idx + 1, old_row_count ), new_col_count, old_row_count, old_col_count );

        return set(
            row_key_idx,
            key_to_idx( col_key_to_index, col_keys, col_key ),
            value );
    }

    @SuppressWarnings("unchecked")
    @Override
    public V set( int row, int col, V value ) {
        // Reading the old value first also runs at's index checks before the write.
        V previous
            = at( row, col );

        int row_key_order_index
            = row_key_order_index( row, col, col_key_to_index.size() );

        array_table[ row_key_order_index ] = value;
        return previous;
    }

    @Override
    public void insert( Table< ? extends R, ? extends C, ? extends V > table ) {
        // Each cell the other table's cellSet yields is written by key, null values included, so
        // matching keys are overwritten and new keys are registered.
        for (Table.Cell< ? extends R, ? extends C, ? extends V > cell : table.cellSet()) {
            this.set(
                cell.row_key(),
                cell.column_key(),
                cell.value() );
        }
    }

    // Grows the backing array if needed and relayouts the rows when the column count changes.
    // @formatter:off
    private Object[] ensure_capacity( int new_row_count, int new_col_count
                                    , int old_row_count, int old_col_count ) {
        int new_size  = new_row_count * new_col_count,
            old_size  = array_table == null ? 0 : array_table.length;
        Object[] new_array_table;
        // The array can be reused only when it is large enough and the stride is unchanged, since
        // a changed column count moves the start of every row.
        if (new_size <= old_size && old_col_count == new_col_count) {
            new_array_table = array_table;
        } else {
            // Grows to one and a half times plus one, or exactly to new_size if that is larger: 4
            // old slots give 7, and a need of 12 gives 12.
            int capacity = old_size * 3 / 2 + 1;

            if (capacity < new_size) {
                capacity = new_size;
            }
            new_array_table = new Object[ capacity ];
            // Only the overlap of the old and new shapes is copied, one row at a time, because
            // rows start at different offsets under the two strides; going from 2x2 to 2x3 moves
            // row 1 from slot 2 to slot 3.
            int cols_to_copy = Math.min( new_col_count, old_col_count ),
                rows_to_copy = Math.min( new_row_count, old_row_count );
            for (int row=0; row < rows_to_copy; row++) {
                int old_row_start     = row_key_order_index(row, 0, old_col_count),
                    new_row_start     = row_key_order_index(row, 0, new_col_count);
                try {
                    System.arraycopy( array_table, old_row_start
                                    , new_array_table, new_row_start
                                    , cols_to_copy );
                    String.format( "%s array index out of bound: old row start %s | new row start %s | array_table.length %s | new_array_table.length %s | cols_top_copy %s | rows_to_copy %s | new_row_count %s | new_col_count %s"
                                , System.identityHashCode( this )
                                , old_row_start
                                , new_row_start
                                , old_size
                                , new_array_table.length
                                , cols_to_copy
                                , rows_to_copy
                                , new_row_count
                                , new_col_count
                                );
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Wraps the copy failure with every offset and size involved, keeping the
                    // original exception as its cause.
                    String message = String.format(
                        "array index out of bound: old row start %s | new row start %s | array_table.length %s | new_array_table.length %s | cols_top_copy %s | rows_to_copy %s | new_row_count %s | new_col_count %s"
                        , old_row_start
                        , new_row_start
                        , array_table.length
                        , new_array_table.length
                        , cols_to_copy
                        , rows_to_copy
                        , new_row_count
                        , new_col_count
                    );
                    throw new RuntimeException( message, e );
                }
            }
        }
        // The array is stored here as well as returned, so callers may ignore the return value, as
        // row, column and set do.
        array_table = new_array_table;
        return array_table;
    }
    // @formatter:on

    public ImmutableArray< R > rowKeys() {
        // Row keys in registration order, so position i holds the key whose row index is i.
        return row_keys.asImmutable();
    }

    public ImmutableArray< C > colKeys() {
        return col_keys.asImmutable();
    }

    @Override
    public ImmutableSet< Table.Cell< R, C, V > > cellSet() {
        ImmutableSet< Table.Cell< R, C, V > > set;
        // Reads the field once into a local, then creates and caches the set only when it is still
        // null.
        return ( set = cellSet ) == null ?
               ( cellSet = create_cell_set() ) : set;
    }

    private ImmutableSet< Table.Cell< R, C, V > > create_cell_set() {
        return new CellSet();
    }

    private int row_key_order_index( int row, int column, int size ) {
        return row * size + column;
    }

    /**
     * Live view over every position, empty ones included; its size is rows times columns, not the
     * number of stored values.
     */
    private class CellSet implements ImmutableSet< Table.Cell< R, C, V > > {

        @Override
        public boolean contains( Cell< R, C, V > o ) {
            // A cell counts as contained when its keys resolve to a non-null value; the cell's own
            // value is not compared.
            return at( o.row_key(), o.column_key() ) != null;
        }

        @Override
        public int size() {
            return Array_table.this.size();
        }

        @Override
        public int capacity() {
            return size();
        }

        @Override
        public Iterator< Cell< R, C, V > > iterator() {
            return new AbstractIterator< Cell< R, C, V > >() {

                private int pos = 0;

                @Override
                protected Cell< R, C, V > computeNext() {
                    if (pos < size()) {
                        // Positions run row-major: with 3 columns, pos 7 is row 2, column 1.
                        int row_key_idx
                            = pos / col_key_to_index.size(),
                            col_key_idx
                                = pos % col_key_to_index.size();
                        try {
                            // The cell object is never null, so empty slots do not end the
                            // iteration; value() reads the table when called, so it shows later
                            // writes.
                            return new Cell< R, C, V >() {
                                @Override
                                public R row_key() {
                                    return row_keys.at( row_key_idx );
                                }

                                @Override
                                public C column_key() {
                                    return col_keys.at( col_key_idx );
                                }

                                @Override
                                public V value() {
                                    return at(
                                        row_key_idx,
                                        col_key_idx );
                                }
                            };
                        } finally {
                            pos++;
                        }
                    } else {
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Map view backed by one of the key-to-index maps: keys and size come from that map, values
     * from the table array.
     */
    abstract class ArrayMap< K, V > implements ImmutableMap< K, V > {

        protected final ImmutableMap< K, Integer > keyIndex;

        ArrayMap( ImmutableMap< K, Integer > keyIndex ) {
            this.keyIndex = keyIndex;
        }

        @Override
        public int size() {
            return keyIndex.size();
        }

        @Override
        public int capacity() {
            return size();
        }

        @Override
        public FluentIterable< K > keys() {
            return keyIndex.keys();
        }
    }

    class Column extends ArrayMap< R, V > {

        private final int col;

        Column( int col ) {
            super( row_key_to_index.asImmutable() );

            this.col = col;
        }

        @Override
        public V at( Object key )
            throws IllegalArgumentException {
            // The key is looked up as a row key, then the cell is read through the index accessor
            // with this view's fixed column.
            Integer idx = keyIndex.at( key );
            return idx != null
                   ? Array_table.this.at( idx, col )
                   : null;
        }

        @Override
        public FluentIterable< V > values() {
            final Iterator< Integer > indices
                = keyIndex.values().iterator();
            return new AbstractIterator< V >() {
                @Override
                protected V computeNext() {
                    // Empty cells are skipped rather than returned, because a null from
                    // computeNext would end the iteration.
                    while (indices.hasNext()) {
                        V value = Array_table.this.at( indices.next(), col );
                        if (value != null) {
                            return value;
                        }
                    }
                    return null;
                }
            };
        }
    }

    class Row extends ArrayMap< C, V > {

        private final int row;

        Row( int row ) {
            super( col_key_to_index.asImmutable() );
            this.row = row;
        }

        public V at( Object key )
            throws IllegalArgumentException {
            Integer idx = keyIndex.at( key );
            return idx != null
                   ? Array_table.this.at( row, idx )
                   : null;
        }

        @Override
        public FluentIterable< V > values() {
            final Iterator< Integer > indices
                = keyIndex.values().iterator();

            return new AbstractIterator< V >() {
                @Override
                protected V computeNext() {
                    while (indices.hasNext()) {
                        // Skips empty cells the same way Column does, walking the columns in the
                        // index map's value order.
                        V value = Array_table.this.at( row, indices.next() );
                        if (value != null) {
                            return value;
                        }
                    }
                    return null;
                }
            };
        }
    }
}
