package fusion.lang;

/**
 * Object helpers.
 */
public class Objects {
  protected Objects() {
  }

  /** An unchecked cast to the type the caller expects. */
  @SuppressWarnings("unchecked")
  public static <T> T cast(Object value) {
    return (T) value;
  }

  public static boolean isString(Object value) {
    return value instanceof String;
  }
}
