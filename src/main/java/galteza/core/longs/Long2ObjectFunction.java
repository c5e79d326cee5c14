package galteza.core.longs;

import galteza.core.Functions;

/**
 * @param <T>
 * @see Long2ComparableFunction
 */
public interface Long2ObjectFunction<T> extends Functions.Function<T, Long> {

	public T apply(long value);

	/**
	 * Unboxes the given Long object and delegates to {@link #apply(long)}
	 */
	@Override
	public default T apply(Long value) {
		// A null Long throws NullPointerException during unboxing.
		return apply(value.longValue());
	}

}
