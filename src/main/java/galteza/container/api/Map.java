/*
 * Key-value container: at looks a value up, and values and keys expose the contents as
 * FluentIterable.
 */
package galteza.container.api;

import galteza.container.FluentIterable;

public interface Map<K,V> extends Container {
	V at(final Object index) throws IllegalArgumentException ;
	FluentIterable<V> values();
	FluentIterable<K> keys();
}
