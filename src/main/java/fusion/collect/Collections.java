/*
 * factory() hands out a list factory whose makeList() returns a new empty ArrayList, typed by the
 * caller's assignment.
 */
package fusion.collect;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection factories.
 */
public class Collections {

  protected Collections() {
  }

  public static List_factory factory() {
    return new List_factory();
  }

  public static final class List_factory {
    List_factory() {
    }

    public <E> List<E> makeList() {
      return new ArrayList<>();
    }
  }
}
