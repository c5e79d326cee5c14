/*
 * Gives a read-only ImmutableSet view over any galteza Set: each overridden method forwards to the
 * wrapped set, so later changes to it show through, and capacity throws wherever the wrapped set's
 * capacity throws.
 */
package galteza.container.adapter;

import java.util.Iterator;

import galteza.container.api.ImmutableSet;
import galteza.container.api.Set;

public class ToImmutableSetAdapter<V> implements ImmutableSet<V> {
	private final Set<V> backend;
	
	public ToImmutableSetAdapter(Set<V> backend) {
		this.backend = backend;
	}
	@Override
	public int size() {
		return backend.size();
	}
	@Override
	public int capacity() {
		return backend.capacity();
	}
	@Override
	public Iterator<V> iterator() {		
		return backend.iterator();
	}
	@Override
	public boolean contains(V v) {
		return backend.contains(v);
	}
}
