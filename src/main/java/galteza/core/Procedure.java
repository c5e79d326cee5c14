/*
 * Consumer that also serves as a Function returning Void: apply runs accept and returns null.
 */
package galteza.core;

import java.util.function.Consumer;

public interface Procedure <A> extends java.util.function.Function<A, Void>, Consumer <A> { 

	@Override
	default Void apply(final A a) {
		accept(a);
		return null;
	}
	
}
