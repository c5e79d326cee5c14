package galteza.container;

import galteza.container.api.ImmutableSet;
import galteza.container.api.Map;

/**
 * A collection that associates an ordered pair of keys, called a row key and a column
 * key, with a single value.
 *
 * @param <R> The type of the keys in the rows of the table.
 * @param <C> The type of the keys in the columns of the table.
 * @param <V> The type of the values of the table.
 */

public interface Table< R, C, V > {
    //#  m e t h o d s  #

    int size();

    /**
     * Returns the value associated with the specified row and column keys.
     *
     * @param row_key    row key
     * @param column_key column key
     * @return the value associated with the two keys, or {@code null} if there is none.
     * @see Table#containsRow(Object)
     */
    V at( Object row_key, Object column_key );

    /**
     * Returns a immutable set of all row key / column key / value triplets.
     *
     * @return immutable set of all row key / column key / value triplets.
     */
    ImmutableSet< Table.Cell< R, C, V > > cellSet();

    /**
     * Returns a view of all mappings that have the given row key.
     *
     * @param row_key row key to search for
     * @return map associated with the specified row
     * @see Table#column(Object)
     */
    Map< C, V > row( R row_key );

    /**
     * Returns a view of all mappings that have the given column key.
     *
     * @param column_key column key to search for
     * @return map associated with the specified column
     * @see Table#row(Object)
     */
    Map< R, V > column( C column_key );

    /**
     * Returns true if this table contains a mapping with the specified row key.
     *
     * @param row_key row key
     * @return {@code true} if the row key exists.
     */
    boolean containsRow( R row_key );

    /**
     * Inserts a single mapping into this table at the specified row and column positions.
     * If the table contained a previous mapping at these positions, this method
     * replaces and returns the old value; otherwise, it returns {@code null}.
     *
     * @param row_idx    position of the row to associate with {@code value}
     * @param column_idx position of the column to associate with {@code value}
     * @param value      value
     * @return the old value associated with the specified row and column position, if
     *         present; null otherwise
     * @see Table#at(Object, Object)
     */
    V set( int row_idx, int column_idx, V value );

    /**
     * Inserts a single mapping into this table with the specified row and column keys. If
     * the table contained a previous mapping with the specified keys, this method
     * replaces and returns the old value; otherwise, it returns {@code null}.
     *
     * @param row_key    row key to associate with {@code value}
     * @param column_key column key to associate with {@code value}
     * @param value      value
     * @return the old value associated with the specified row and column key, if present;
     *         null otherwise
     * @see Table#at(Object, Object)
     */
    V set( R row_key, C column_key, V value );

    /**
     * Copies all row key / column key / value mappings from {@code table} to this table.
     * Any table mapping that has a row key that is already in the table and a column key
     * of a column key that is already in the table will be overwritten.
     *
     * @param table table to insert
     */
    void insert( Table< ? extends R, ? extends C, ? extends V > table );

    /**
     * Removes all mappings from the table.
     */
    void clear();

    //#  i n n e r   c l a s s e s  #

    /**
     * Row key / column key / value triplet corresponding to a mapping in a table.
     *
     * @param <R> The type of the keys in the rows of the table.
     * @param <C> The type of the keys in the columns of the table.
     * @param <V> The type of the values of the table.
     */

    interface Cell< R, C, V > {

        /**
         * Returns the row key of this cell.
         *
         * @return row key of this cell
         */
        R row_key();

        /**
         * Returns the column key of this cell.
         *
         * @return column key of this cell
         */
        C column_key();

        /**
         * Returns the value of this cell.
         *
         * @return value of this cell
         */
        V value();

        /**
         * Compares the specified object with this cell for equality.
         *
         * @param obj object to be compared for equality with this cell
         * @return {@code true} if the specified object is equal to this cell
         */
        boolean equals( Object obj );

        /**
         * Returns the hash code for this cell.
         *
         * @return hash code for this cell
         */
        int hashCode();

    }
}
