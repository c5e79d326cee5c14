/*
 * Indexed container whose elements can also be iterated; at(i) reads position i.
 */
package galteza.container.api;

/**
 * 数组形态的容器类型;
 */
public interface Array<V> extends Container, Iterable<V> {	
	V at(final int i);
}
