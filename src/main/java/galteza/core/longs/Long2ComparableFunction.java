/*
 * Maps a primitive long to a Comparable, alongside the boxed Function form.
 */
package galteza.core.longs;

import galteza.core.Functions;

public interface Long2ComparableFunction<T> extends Functions.Function<Comparable<T>, Long> {

   public Comparable<T> apply(long value);

}
