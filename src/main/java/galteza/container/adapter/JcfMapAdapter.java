/*
 * Backs an AbstractMutableMap with a java.util.Map, forwarding lookup, insertion, clearing and
 * size, and wrapping keySet and values as FluentIterable; capacity throws
 * UnsupportedOperationException.
 */
package galteza.container.adapter;

import java.util.Map;
import java.util.function.Function;

import galteza.container.AbstractMutableMap;
import galteza.container.FluentIterable;

public class JcfMapAdapter<K,V> extends AbstractMutableMap<K, V> {
	
	protected final Map<K, V> backend;
	
	public JcfMapAdapter(final Map<K, V> backend) {
		this.backend = backend;
	}
	
	@Override
	public FluentIterable<V> values() {
		return FluentIterable.fluentIterableOf(backend.values());
	}

	@Override
	public FluentIterable<K> keys() {
		return FluentIterable.fluentIterableOf(backend.keySet());
	}

	@Override
	public V insert(final K k, final V v) {
		// Returns the value previously stored under k, or null when there was none.
		return backend.put(k, v);		
	}

	@Override
	public V emplace(final K k, final Function<? super K, ? extends V> c) {
		V existed = backend.get(k);
		// A key mapped to null is treated like a missing key: the factory runs and its result
		// replaces the null, so with {k=null}, emplace(k, x -> 5) stores and returns 5.
		if(existed == null) {
			existed = c.apply(k);
			backend.put(k, existed);
		}
		return existed;
	}

	@Override
	public V at(final Object k) throws IllegalArgumentException {	
		return backend.get(k);
	}

	@Override
	public void clear() {
		backend.clear();
	}

	@Override
	public int size() {		
		return backend.size();
	}

	@Override
	public int capacity() {
		throw new UnsupportedOperationException("jcf api doesn't support this");
	}
}
