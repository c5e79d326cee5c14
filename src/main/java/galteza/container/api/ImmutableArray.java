/*
 * Read-only array type. immutableArrayCopyOf copies the source's elements, in iteration order,
 * into a fresh ArrayList-backed array and returns a view of that array, so the result does not
 * change when the source does.
 */
package galteza.container.api;

import java.util.ArrayList;
import java.util.Iterator;

import galteza.container.adapter.JcfArrayContainerAdapter;

/**
 * 结果一般是容器的不可变视图;
 */
public interface ImmutableArray<V> extends Array<V> {
	static <V> ImmutableArray<V> immutableArrayCopyOf(Iterable<? extends V> copy) {
		MutableArray<V> prepare = new JcfArrayContainerAdapter<>(new ArrayList<V>());
		final Iterator<? extends V> it = copy.iterator();
		while(it.hasNext()) {
			prepare.append(it.next());
		}
		return prepare.asImmutable();
	}
}
