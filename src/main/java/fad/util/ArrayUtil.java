package fad.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Eine Hilfsklasse fuer Arrays.
 */
public class ArrayUtil
{
  /**
   * Returns null for non-arrays. Example: an int[3] expanded to 5 keeps its three values and adds
   * two zeros. A size below the old length makes arraycopy throw IndexOutOfBoundsException.
   */
  public static Object expand(Object a, int iNewSize) {
    if (!a.getClass().isArray()) {
      return null;
    }
    final int iOldLength = Array.getLength(a);
    Object oNew = Array.newInstance(a.getClass().getComponentType(), iNewSize);
    System.arraycopy(a, 0, oNew, 0, iOldLength);
    return oNew;
  }
  
  /**
   * Fuer eine bessere Lesbarkeit als ein normales <code>new</code>.
   * Beispiel: ArrayUtil.arr("a", "b");
   * 
   * @param elements Die Elemente im Array.
   * @return Ein neues Array.
   */
  public static <T> T[] arr(T... elements) {
    // The varargs array itself is returned, not a copy.
    return elements;
  }
  
  public static <T> Iterable<T> it(final T... ts) {
    // The list is fixed-size and writes through to the array.
    return Arrays.asList(ts);
  }
}
