/*
 * Function whose abstract method is valueOf; apply forwards to it, so lambdas implement valueOf.
 */
package galteza.core;

public interface Function<A, R> extends java.util.function.Function<A, R>{
    R valueOf(A a);
    default R apply(A a) {
    	return valueOf(a);
    }
}
