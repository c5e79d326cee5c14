package fusion.lang;

/**
 * Reflection helpers.
 */
public class Dynamics {
  protected Dynamics() {
  }

  /** A new instance through the class's no-argument constructor, which may be non-public. */
  public static <T> T instantiate(Class<T> type) {
    try {
      java.lang.reflect.Constructor<T> ctor = type.getDeclaredConstructor();
      ctor.setAccessible(true);
      return ctor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot instantiate " + type.getName(), e);
    }
  }
}
