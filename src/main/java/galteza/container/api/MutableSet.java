/*
 * Mutable set type whose asImmutable returns a live read-only view; newUnorderedMutableSet builds
 * an empty HashSet-backed set typed to the BeanUtils DynaProperty.
 */
package galteza.container.api;

import java.util.HashSet;

import galteza.container.adapter.JcfSetAdapter;
import galteza.container.adapter.ToImmutableSetAdapter;

import org.apache.commons.beanutils.DynaProperty;

public interface MutableSet <V> extends Set<V> {
	default ImmutableSet<V> asImmutable() {
		return new ToImmutableSetAdapter<>(this);		
	}
	
	static MutableSet<DynaProperty> newUnorderedMutableSet() {
		return new JcfSetAdapter<DynaProperty>(new HashSet<DynaProperty>());
	}
}
