/*
 * Exposes an EnumSet as a MutableSet: size, iteration and contains go straight to the EnumSet,
 * which iterates in enum declaration order, while capacity throws UnsupportedOperationException.
 */
package galteza.container.adapter;

import java.util.EnumSet;
import java.util.Iterator;

import galteza.container.api.MutableSet;

public class JcfEnumSetAdapter<V extends Enum<V>> implements MutableSet<V> {
	final transient EnumSet<V> backend;
	
	public JcfEnumSetAdapter(final EnumSet<V> backend) {
		this.backend = backend;
	}
	
	@Override
	public int size() {
		return backend.size();
	}

	@Override
	public int capacity() {
		throw new UnsupportedOperationException("not supported by jcf");
	}

	@Override
	public Iterator<V> iterator() {
		return backend.iterator();
	}

	@Override
	public boolean contains(final V e) {
		return backend.contains(e);
	}	
}
