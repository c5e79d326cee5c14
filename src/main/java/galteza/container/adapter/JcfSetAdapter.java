/*
 * Exposes any java.util.Set as a MutableSet by forwarding size, iteration and contains to it,
 * sharing the set rather than copying it; capacity throws UnsupportedOperationException.
 */
package galteza.container.adapter;

import java.util.Iterator;
import java.util.Set;

import galteza.container.api.MutableSet;

public class JcfSetAdapter<V> implements MutableSet<V> {
	protected final Set<V> backend;
	public JcfSetAdapter(Set<V> backend) {
		this.backend = backend;
	}
	
	@Override
	public int size() {
		return backend.size();
	}

	@Override
	public int capacity() {
		throw new UnsupportedOperationException("jcf doesn't support capacity access");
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
