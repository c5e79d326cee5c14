/*
 * Anything that exposes a Serializable identifier through getId.
 */
package galteza.core;

import java.io.Serializable;

/**
 * 可标识对象,通过{@code getId()}提供其标识;
 */
public interface Identifiable <ID extends Serializable> {
	ID getId();	
}
