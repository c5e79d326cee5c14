/*
 * Returns the first non-null or present value among the arguments, or null or an empty Optional
 * when none qualifies.
 */
package galteza.core;

import java.util.Arrays;
import java.util.function.Supplier;

public class Objects {
	
	public static <T> T first_non_null(Supplier<T>... suppliers) {
		// Streams are lazy and findFirst stops early, so suppliers after the first non-null result
		// are never called.
		return Arrays.asList(suppliers).stream().map(s -> s.get()).filter(o -> o != null).findFirst().orElse(null);
	}
	public static <T> java.util.Optional<T> first_non_null(java.util.Optional<T>... suppliers) {
		return Arrays.asList(suppliers).stream().filter(s -> s.isPresent()).findFirst().orElse(java.util.Optional.empty());
	}
	
	public static <T> T first_non_null(T... suppliers) {
		return Arrays.asList(suppliers).stream().filter(s -> s != null).findFirst().orElse(null);
	}
	
	
}
