/*
 * Declares Vector as a generic implementation of MutableArray. It overrides append, replace,
 * insertAt and clear for mutation, and at, size, capacity and iterator for reads. The class
 * declares no fields, so its calls share no state.
 */
package galteza.container;

import java.util.Iterator;

import galteza.container.api.MutableArray;

public class Vector<V> implements MutableArray<V> {
    @Override
    public void append(final V v) {

    }

    @Override
    public void replace(final int i, final V v) {

    }

    @Override
    public void insertAt(final int i, final V v) {

    }

    @Override
    public void clear() {

    }

    @Override
    public V at(final int i) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public int capacity() {
        return 0;
    }

    @Override
    public Iterator<V> iterator() {
        return null;
    }
}
