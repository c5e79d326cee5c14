package fusion.lang;

import java.util.Iterator;

/**
 * String helpers used across the program: null-safe conversions, emptiness tests and joining.
 */
public class Strings {
  public static final String EMPTY = "";

  protected Strings() {
  }

  /** null gives "", anything else its toString(). */
  public static String nullToEmpty(Object value) {
    return value == null ? EMPTY : value.toString();
  }

  public static String nullToEmpty(String value) {
    return value == null ? EMPTY : value;
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /** null and objects whose toString() is "" are empty. */
  public static boolean isEmpty(Object value) {
    return value == null || value.toString().isEmpty();
  }

  /** An optional sign, then digits with at most one decimal point: "12", "-3", "0.5", ".5". */
  public static boolean isNumeric(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    int i = 0;
    if (value.charAt(0) == '-' || value.charAt(0) == '+') {
      i = 1;
    }
    boolean digits = false;
    boolean point = false;
    for (; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c >= '0' && c <= '9') {
        digits = true;
      } else if (c == '.' && !point) {
        point = true;
      } else {
        return false;
      }
    }
    return digits;
  }

  /** Concatenates the parts; a null part adds nothing. */
  public static String join(Object... parts) {
    if (parts == null) {
      return EMPTY;
    }
    StringBuilder sb = new StringBuilder();
    for (Object part : parts) {
      if (part != null) {
        sb.append(part);
      }
    }
    return sb.toString();
  }

  /** The parts with the separator between them; null parts count as "". */
  public static String join(Iterable<?> parts, String separator) {
    if (parts == null) {
      return EMPTY;
    }
    StringBuilder sb = new StringBuilder();
    Iterator<?> it = parts.iterator();
    while (it.hasNext()) {
      sb.append(nullToEmpty(it.next()));
      if (it.hasNext() && separator != null) {
        sb.append(separator);
      }
    }
    return sb.toString();
  }

  /** First letter upper case, the rest unchanged. */
  public static String capitalize(String value) {
    if (isEmpty(value)) {
      return value;
    }
    return Character.toUpperCase(value.charAt(0)) + value.substring(1);
  }

  /** Removes from the start every character that occurs in strip; null strip removes whitespace. */
  public static String stripStart(String value, String strip) {
    if (isEmpty(value)) {
      return value;
    }
    int start = 0;
    while (start < value.length()) {
      char c = value.charAt(start);
      if (strip == null ? !Character.isWhitespace(c) : strip.indexOf(c) < 0) {
        break;
      }
      start++;
    }
    return value.substring(start);
  }
}
