/*
 * Parses JSON text into a tree of wrappers, each holding one plain value, and lets callers walk
 * that tree. read() runs a recursive-descent Parser whose single cursor pos every parse method
 * moves past what it consumed. Objects and arrays hold their children already wrapped, which at()
 * and as_statham_map() rely on. Lookup never throws: a missing member or a non-object yields a
 * wrapper around null, so at() calls can be chained.
 */
package fad.util.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed JSON value (object, array, string, number, true, false or null). read() parses a
 * text; at() steps into an object member, giving a null value for a missing one.
 */
public final class Statham {
  private final Object value;

  private Statham(Object value) {
    this.value = value;
  }

  /** Parses JSON text; malformed text throws IllegalArgumentException. */
  public static Statham read(String json) {
    Parser parser = new Parser(json);
    Object value = parser.value();
    parser.skip_whitespace();
    // Anything left after the first value and its trailing whitespace is an error, so "1 2" is
    // rejected at position 2.
    if (parser.pos != json.length()) {
      throw parser.error("text after the value");
    }
    return new Statham(value);
  }

  /** The member of an object; a missing member or a non-object gives a null value. */
  public Statham at(String key) {
    if (value instanceof Map) {
      Object member = ((Map<?, ?>) value).get(key);
      // A member whose JSON value is null is stored as a non-null wrapper around null, so it
      // passes this check; only a missing key falls through.
      if (member != null) {
        return (Statham) member;
      }
    }
    return new Statham(null);
  }

  /**
   * The plain value: String, Double or Long, Boolean, null, or for objects and arrays a
   * Map&lt;String, Statham&gt; or List&lt;Statham&gt;.
   */
  public Object value() {
    return value;
  }

  /** The members of an object; anything else gives an empty map. */
  @SuppressWarnings("unchecked")
  public Map<String, Statham> as_statham_map() {
    return value instanceof Map ? Collections.unmodifiableMap((Map<String, Statham>) value) : Collections.emptyMap();
  }

  /** A string as it is, a number or boolean in its JSON form, null as null. */
  public String as_string() {
    // Numbers print as Java prints them: 7 is held as a Long and gives "7", while 7.0 is held as a
    // Double and gives "7.0".
    return value == null ? null : value.toString();
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  private static final class Parser {
    private final String text;
    private int pos;

    Parser(String text) {
      this.text = text;
    }

    IllegalArgumentException error(String message) {
      return new IllegalArgumentException("JSON: " + message + " at " + pos);
    }

    void skip_whitespace() {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
        pos++;
      }
    }

    Object value() {
      skip_whitespace();
      if (pos >= text.length()) {
        throw error("value expected");
      }
      char c = text.charAt(pos);
      // The first character picks the kind. Anything not listed goes to number(), which reports
      // "value expected" when no number character follows, as for a stray ']'.
      switch (c) {
        case '{': return object();
        case '[': return array();
        case '"': return string();
        case 't': return literal("true", Boolean.TRUE);
        case 'f': return literal("false", Boolean.FALSE);
        case 'n': return literal("null", null);
        default: return number();
      }
    }

    private Object literal(String word, Object result) {
      // Only the prefix is checked, so "truex" yields true and leaves "x" for the caller to
      // reject.
      if (!text.startsWith(word, pos)) {
        throw error("unknown word");
      }
      pos += word.length();
      return result;
    }

    private Map<String, Statham> object() {
      Map<String, Statham> map = new LinkedHashMap<>();
      pos++;
      skip_whitespace();
      if (pos < text.length() && text.charAt(pos) == '}') {
        pos++;
        return map;
      }
      while (true) {
        skip_whitespace();
        if (pos >= text.length() || text.charAt(pos) != '"') {
          throw error("member name expected");
        }
        String key = string();
        skip_whitespace();
        expect(':');
        // A repeated name replaces the earlier value but keeps the earlier position in the map.
        map.put(key, new Statham(value()));
        skip_whitespace();
        // After a comma the loop demands another member, so a trailing comma as in {"a":1,} fails
        // with "member name expected".
        if (pos < text.length() && text.charAt(pos) == ',') {
          pos++;
          continue;
        }
        expect('}');
        return map;
      }
    }

    private List<Statham> array() {
      List<Statham> list = new ArrayList<>();
      pos++;
      skip_whitespace();
      if (pos < text.length() && text.charAt(pos) == ']') {
        pos++;
        return list;
      }
      while (true) {
        list.add(new Statham(value()));
        skip_whitespace();
        if (pos < text.length() && text.charAt(pos) == ',') {
          pos++;
          continue;
        }
        expect(']');
        return list;
      }
    }

    private void expect(char c) {
      if (pos >= text.length() || text.charAt(pos) != c) {
        throw error("'" + c + "' expected");
      }
      pos++;
    }

    private String string() {
      StringBuilder sb = new StringBuilder();
      pos++;
      while (pos < text.length()) {
        char c = text.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        if (c != '\\') {
          sb.append(c);
          continue;
        }
        if (pos >= text.length()) {
          break;
        }
        char e = text.charAt(pos++);
        switch (e) {
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'u':
            if (pos + 4 > text.length()) {
              throw error("bad unicode escape");
            }
            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
            pos += 4;
            break;
          default: sb.append(e);
        }
      }
      throw error("unterminated string");
    }

    private Object number() {
      int start = pos;
      // Takes every run of number characters, even malformed ones such as "1-2", and leaves the
      // check to the parse below.
      while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
        pos++;
      }
      String n = text.substring(start, pos);
      if (n.isEmpty()) {
        throw error("value expected");
      }
      try {
        // Integers become Long, and anything with a fraction or exponent becomes Double: "-7"
        // gives -7L and "1e3" gives 1000.0. An integer beyond the long range fails as a bad
        // number.
        if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
          return Long.valueOf(n);
        }
        return Double.valueOf(n);
      } catch (NumberFormatException ex) {
        throw error("bad number " + n);
      }
    }
  }
}
