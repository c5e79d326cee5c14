/*
 * Maps a primitive int to a Comparable, alongside the boxed Function form.
 */
package galteza.core.ints;

import galteza.core.Functions;

public interface Int2ComparableFunction<T> extends Functions.Function<Comparable<T>, Integer> {

   public Comparable<T> apply(int value);

}
