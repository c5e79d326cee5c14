package fad.util;

/**
 * Helpers between primitives and their boxes.
 */
public class Primitives {
  private Primitives() {
  }

  /** The value, or the default when it is null. */
  public static long safe_autoboxing(Long value, long defaultValue) {
    return value == null ? defaultValue : value;
  }

  /** The int the text holds, or null for null or text that is no int. */
  public static Integer string_to_int(String text) {
    if (text == null) {
      return null;
    }
    try {
      return Integer.valueOf(text.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
