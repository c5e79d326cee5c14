/*
 * Read-only set type; it adds no operations beyond those of Set.
 */
package galteza.container.api;

public interface ImmutableSet<V> extends Set<V>{
}
