package fad.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base32;

/**
 * String helpers of the framework: splitting, joining, padding, encodings and digests.
 */
public class StringUtil {

  /** The side pad() fills. */
  public enum Pad {
    LEFT, RIGHT
  }

  private static final char[] HEX = "0123456789abcdef".toCharArray();
  private static final AtomicLong UNIQ_COUNTER = new AtomicLong();

  private StringUtil() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** null, or an object whose string form is "". */
  public static boolean isEmpty(Object o) {
    return o == null || o.toString().isEmpty();
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static boolean hasText(String s) {
    return !isBlank(s);
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  /** The string form; null gives "". */
  public static String toString(Object o) {
    return o == null ? "" : o.toString();
  }

  public static boolean equals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Digits only, with an optional leading minus: "12", "-3"; "" and "1.5" are not. */
  public static boolean isNumeric(String s) {
    if (s == null || s.isEmpty()) {
      return false;
    }
    int start = s.charAt(0) == '-' ? 1 : 0;
    if (start == s.length()) {
      return false;
    }
    for (int i = start; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static boolean isNumeric(char c) {
    return Character.isDigit(c);
  }

  /**
   * Splits at every character of delimiters, as StringTokenizer does: empty parts are dropped,
   * so split("a,,b", ",") gives [a, b] and split("a/b\\c", "/\\") gives [a, b, c]. null gives an
   * empty array.
   */
  public static String[] split(String s, String delimiters) {
    if (s == null) {
      return new String[0];
    }
    StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
    String[] result = new String[tokenizer.countTokens()];
    for (int i = 0; i < result.length; i++) {
      result[i] = tokenizer.nextToken();
    }
    return result;
  }

  /**
   * Cuts s into pieces of length size; the short piece is the last one, or the first one when
   * fromEnd is set: split("12345", 2, false) gives [12, 34, 5], with true [1, 23, 45].
   */
  public static String[] split(String s, int size, boolean fromEnd) {
    if (size <= 0) {
      throw new IllegalArgumentException("size must be positive: " + size);
    }
    List<String> parts = new ArrayList<>();
    int len = s.length();
    int first = fromEnd && len % size != 0 ? len % size : size;
    int start = 0;
    int end = Math.min(first, len);
    while (start < len) {
      parts.add(s.substring(start, end));
      start = end;
      end = Math.min(start + size, len);
    }
    return parts.toArray(new String[0]);
  }

  /** Splits at each occurrence of the separator string, keeping empty parts: explode("a..b", ".") gives [a, , b]. */
  public static String[] explode(String s, String separator) {
    return s.split(Pattern.quote(separator), -1);
  }

  /** The groups of the regular expression's match of the whole string; no match gives an empty array. */
  public static String[] groups(String regex, String s) {
    Matcher m = Pattern.compile(regex).matcher(s);
    if (!m.matches()) {
      return new String[0];
    }
    String[] result = new String[m.groupCount()];
    for (int i = 0; i < result.length; i++) {
      result[i] = m.group(i + 1);
    }
    return result;
  }

  public static String implode(String[] parts, String separator) {
    return implode(Arrays.asList(parts), separator);
  }

  /** The parts with the separator between them; null parts count as "". */
  public static String implode(Collection<?> parts, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object part : parts) {
      if (!first) {
        sb.append(separator);
      }
      sb.append(part == null ? "" : part);
      first = false;
    }
    return sb.toString();
  }

  /** Concatenates the parts. */
  public static String join(String[] parts) {
    return implode(parts, "");
  }

  public static String join(String[] parts, String separator) {
    return implode(parts, separator);
  }

  public static String repeat(String s, int count) {
    return count <= 0 ? "" : s.repeat(count);
  }

  /** Every occurrence of search replaced; null text stays null. */
  public static String replace(String text, String search, String replacement) {
    if (text == null || isEmpty(search)) {
      return text;
    }
    return text.replace(search, replacement == null ? "" : replacement);
  }

  /**
   * Replaces the placeholders, a name between two marks such as %title%, by the values in the
   * map. Returns null when a placeholder has no value, so the caller can try another format.
   */
  public static String replacePlaceholders(String mark, String format, Map<?, ?> values) {
    if (format == null) {
      return null;
    }
    String quoted = Pattern.quote(mark);
    Matcher m = Pattern.compile(quoted + "(\\w+)" + quoted).matcher(format);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    while (m.find()) {
      Object value = values.get(m.group(1));
      if (value == null) {
        return null;
      }
      sb.append(format, last, m.start()).append(value);
      last = m.end();
    }
    sb.append(format.substring(last));
    return sb.toString();
  }

  public static String capitalize(String s) {
    return fusion.lang.Strings.capitalize(s);
  }

  public static String strupper(String s) {
    return s == null ? null : s.toUpperCase();
  }

  public static String strlower(String s) {
    return s == null ? null : s.toLowerCase();
  }

  /** Fills s on the given side with c up to length; a longer s stays as it is. */
  public static String pad(String s, char c, int length, Pad side) {
    String text = nullToEmpty(s);
    if (text.length() >= length) {
      return text;
    }
    String fill = String.valueOf(c).repeat(length - text.length());
    return side == Pad.LEFT ? fill + text : text + fill;
  }

  /**
   * At most count characters of s from the position start, counted from 1 (as the renderers'
   * "[[field]count,start]" placeholders give it): cutText("abcdef", 2, 3) is "bcd". The range is
   * kept inside the string.
   */
  public static String cutText(String s, int start, int count) {
    if (s == null) {
      return "";
    }
    int from = Math.max(0, Math.min(start - 1, s.length()));
    int to = Math.max(from, Math.min(s.length(), from + Math.max(0, count)));
    return s.substring(from, to);
  }

  /** Line breaks and tabs become single spaces. */
  public static String asSingleLine(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
  }

  /** True when value's string form equals one of the candidates, ignoring case when asked. */
  public static boolean contains(Object value, boolean ignoreCase, String... candidates) {
    if (value == null) {
      return false;
    }
    String text = value.toString();
    for (String candidate : candidates) {
      if (ignoreCase ? text.equalsIgnoreCase(candidate) : text.equals(candidate)) {
        return true;
      }
    }
    return false;
  }

  /** A unique id: the prefix (null counts as "") and hexadecimal time and counter digits. */
  public static String uniqid(String prefix) {
    long count = UNIQ_COUNTER.incrementAndGet() & 0xFFFFF;
    return nullToEmpty(prefix) + Long.toHexString(System.currentTimeMillis()) + String.format("%05x", count);
  }

  public static String urlDecode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /** Makes a file URI text parseable: backslashes become slashes, spaces %20. */
  public static String fixURI(String uri) {
    return uri.replace('\\', '/').replace(" ", "%20");
  }

  public static String base64_encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /** The UTF-8 bytes of the text, Base64 encoded. */
  public static String base64_encode(String text) {
    return base64_encode(text.getBytes(StandardCharsets.UTF_8));
  }

  /** Line breaks and other whitespace in the input are ignored. */
  public static byte[] base64_decode(String s) {
    return Base64.getMimeDecoder().decode(s);
  }

  public static byte[] base32_decode(String s) {
    return new Base32().decode(s);
  }

  /** Lower-case hexadecimal, two digits a byte. */
  public static String encode_hex_string(byte[] data) {
    char[] out = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      out[2 * i] = HEX[(data[i] >> 4) & 0xF];
      out[2 * i + 1] = HEX[data[i] & 0xF];
    }
    return new String(out);
  }

  public static byte[] decodeHex(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("odd number of hex digits");
    }
    byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new IllegalArgumentException("not a hex digit at " + (2 * i));
      }
      out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }

  /** The MD5 digest of the bytes as lower-case hexadecimal. */
  public static String md5Decode(byte[] data) {
    return encode_hex_string(md5().digest(data));
  }

  /** The MD5 digest of the rest of the stream as lower-case hexadecimal; the stream stays open. */
  public static String md5Decode(InputStream in) {
    MessageDigest md = md5();
    byte[] buffer = new byte[8192];
    int read;
    try {
      while ((read = in.read(buffer)) > -1) {
        md.update(buffer, 0, read);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return encode_hex_string(md.digest());
  }

  private static MessageDigest md5() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
