package fusion.lang;

/**
 * Precondition checks; each returns the checked value so it can sit inside an expression.
 */
public class Assert {
  protected Assert() {
  }

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /** Throws NullPointerException with the message when reference is null. */
  public static <T> T checkNotNull(T reference, String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }
    return reference;
  }

  /** Returns reference, or the default when reference is null; both null throws. */
  public static <T> T checkNotNull(T reference, T defaultValue) {
    if (reference != null) {
      return reference;
    }
    if (defaultValue == null) {
      throw new NullPointerException();
    }
    return defaultValue;
  }

  public static void checkArgument(boolean expression, String message) {
    if (!expression) {
      throw new IllegalArgumentException(message);
    }
  }
}
