/*
 * Lets any java.util.List serve as a MutableArray by forwarding each operation to the matching
 * List method, so indexing rules and exceptions come from that List; capacity has no List
 * counterpart and throws UnsupportedOperationException.
 */
package galteza.container.adapter;

import java.util.Iterator;
import java.util.List;

import galteza.container.api.MutableArray;

/**
 * 便于快速地将已有的JCF数组容器List实现为MutableArray实现.
 */
public class JcfArrayContainerAdapter<V>  implements MutableArray<V> {
    	/**
    	 * Held by reference, not copied: changes made through the adapter and changes made
    	 * directly on the list are seen by both.
    	 */
    	protected final List<V> backend;

		public JcfArrayContainerAdapter(List<V> backend) {
			this.backend = backend;
		}
			
		@Override
		public void append(V v) {
			backend.add(v);
		}

		@Override
		public void replace(int i, V v) {
			backend.set(i, v);
		}

		@Override
		public void insertAt(int i, V v) {
			backend.add(i, v);
		}

		@Override
		public void clear() {
			backend.clear();
		}

		@Override
		public V at(int i) {
			return backend.get(i);
		}

		@Override
		public int size() {
			return backend.size();
		}

		@Override
		public int capacity() {
			throw new UnsupportedOperationException("jcf doesn't support this");
		}

		@Override
		public Iterator<V> iterator() {
			return backend.iterator();
		}
}
