/*
 * Set contract: a container that is also FluentIterable and answers membership through contains.
 */
package galteza.container.api;

import galteza.container.FluentIterable;

/**
 * 集合抽象类型
 */
public interface Set<V> extends Container, FluentIterable<V> {
	boolean contains(final V v);
}
