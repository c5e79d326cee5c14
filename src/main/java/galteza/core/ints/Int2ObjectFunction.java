package galteza.core.ints;

import galteza.core.Functions;

/**
 * @param <T>
 * @see Int2ComparableFunction
 */
public interface Int2ObjectFunction<T> extends Functions.Function<T, Integer> {

   public T apply(int value);

   /**
    * Unboxes the given Integer object and delegates to {@link #apply(int)}
    */
   @Override
   public default T apply(Integer value) {
     // A null Integer throws NullPointerException during unboxing.
     return apply(value.intValue());
   }

}
