/*
 * Wraps a value in java.util.Optional, empty for null, matching Optional.ofNullable.
 */
package galteza.core;

public class Optionals {
	public static <T> java.util.Optional<T> optional_of(T val) {
		return val==null ? java.util.Optional.<T>empty() : java.util.Optional.<T>of(val) ;
	}
}
