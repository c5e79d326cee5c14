package fusion.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Array helpers.
 */
public class Arrays {
  protected Arrays() {
  }

  /** A modifiable list holding the elements; null gives an empty list. */
  @SafeVarargs
  public static <T> List<T> asList(T... elements) {
    List<T> list = new ArrayList<>();
    if (elements != null) {
      java.util.Collections.addAll(list, elements);
    }
    return list;
  }
}
