/*
 * Checks string helpers: splitting, joining, padding, cutting, placeholder filling, hex and MD5,
 * and XML escaping. It also covers separator joining and character matchers. Each assertion pairs
 * one input with its expected output, so it doubles as an example of the edge cases these helpers
 * keep.
 */
package fad.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import fad.lang.Entities;
import galteza.text.CharsMatcher;
import galteza.text.StringSplitter;

/** String splitting, joining and escaping rules of the base helpers. */
public class StringUtilTest {

  @Test
  public void split_at_any_delimiter_drops_empty_parts() {
    // The text is a/b\\c: any of / or \ splits, and the empty part between the two backslashes is
    // dropped.
    assertArrayEquals(new String[] {"a", "b", "c"}, StringUtil.split("a/b\\\\c", "/\\"));
    // Empty parts between and after the commas vanish.
    assertArrayEquals(new String[] {"a", "b"}, StringUtil.split("a,,b,", ","));
    // Null text gives an empty array, not null.
    assertArrayEquals(new String[0], StringUtil.split(null, ","));
  }

  @Test
  public void explode_keeps_empty_parts_and_takes_the_separator_literally() {
    // Three dots give four parts, two of them empty.
    assertArrayEquals(new String[] {"1", "", "2", ""}, StringUtil.explode("1..2.", "."));
  }

  @Test
  public void fixed_size_split_leaves_the_short_piece_at_the_chosen_end() {
    // A 28 character licence key is the key and a two character checksum.
    String key = "ABCDEFGHIJKLMNOPQRSTUVWXYZ42";
    // Pieces of 26 characters; false leaves the shorter remainder, the two checksum characters, at
    // the end.
    assertArrayEquals(new String[] {"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "42"}, StringUtil.split(key, key.length() - 2, false));
    // true puts the short piece first: 12345 in pieces of 2 gives 1, 23, 45.
    assertArrayEquals(new String[] {"1", "23", "45"}, StringUtil.split("12345", 2, true));
    // Paper numbers are padded to 12 digits and grouped by three.
    // Renderer placeholders cut count characters from a position counted from 1.
    assertEquals("bcd", StringUtil.cutText("abcdef", 2, 3));
    // A count past the end stops at the end of the text.
    assertEquals("ef", StringUtil.cutText("abcdef", 5, 10));
    // 12345 is padded left to 000000012345, cut into four groups of three and joined with /.
    assertEquals("000/000/012/345", StringUtil.implode(StringUtil.split(StringUtil.pad("12345", '0', 12, StringUtil.Pad.LEFT), 3, false), "/"));
  }

  @Test
  public void placeholders_are_replaced_and_a_missing_one_gives_null() {
    Map<String, String> ctx = Map.of("applicationTitle", "App", "pageName", "Orders");
    assertEquals("App - Orders", StringUtil.replacePlaceholders("%", "%applicationTitle% - %pageName%", ctx));
    // One unknown placeholder, here domainObjectCount, makes the whole result null.
    assertNull(StringUtil.replacePlaceholders("%", "%applicationTitle% (%domainObjectCount%)", ctx));
  }

  @Test
  public void hex_and_md5_use_lower_case_digits() {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.md5Decode("abc".getBytes()));
    // Hex digits are read in either case; the output is lower case.
    assertArrayEquals(new byte[] {(byte) 0xca, (byte) 0xfe, 0x01}, StringUtil.decodeHex("CAfe01"));
    assertEquals("cafe01", StringUtil.encode_hex_string(StringUtil.decodeHex("CAfe01")));
  }

  @Test
  public void fusion_join_concatenates_and_joins_lists_with_the_separator() {
    assertEquals("a/b.xml", fusion.lang.Strings.join("a/b", ".xml"));
    // Null parts add nothing, and the number is appended as text.
    assertEquals("x1", fusion.lang.Strings.join("x", null, 1));
    // In list joining, a null becomes an empty part between separators.
    assertEquals("a |  | c", fusion.lang.Strings.join(java.util.Arrays.asList("a", null, "c"), " | "));
    assertTrue(fusion.lang.Strings.isNumeric("0.5"));
    // Exponent notation does not count as numeric.
    assertFalse(fusion.lang.Strings.isNumeric("1e3"));
  }

  @Test
  public void xml_escaping_round_trips_and_reads_character_references() {
    String text = "<a href=\"x\">Tom & Jerry's</a>";
    String escaped = Entities.XML.escape(text);
    assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;", escaped);
    assertEquals(text, Entities.XML.unescape(escaped));
    // Decimal and hex character references are decoded, and an unknown entity stays as it is.
    assertEquals("ä € & &unknown;", Entities.XML.unescape("&#228; &#x20AC; &amp; &unknown;"));
  }

  @Test
  public void separator_joining_skips_nulls_and_recurring_separators() {
    // The empty middle part adds no second dash.
    assertEquals("IMA-id", galteza.text.StringBuilder.separator("-").omitRecurringSeparators().join("IMA", "", "id"));
    // The slash at the end of one part and the start of the next collapse into one.
    assertEquals("geoscoring/7", galteza.text.StringBuilder.separator("/").omitRecurringSeparators().join("geoscoring/", "/7"));
    assertEquals("Dr. Mann", galteza.text.StringBuilder.separator(" ").skipNull().join("Dr.", null, "Mann"));
  }

  @Test
  public void chars_matchers_trim_and_replace() {
    // Removes any mix of / and \ at the start.
    assertEquals("a/b", CharsMatcher.anyCharOf("/\\").trim_leading_from("/\\/a/b").toString());
    assertEquals("/a", CharsMatcher.character('/').trim_trailing_from("/a//").toString());
    // A multi-character string is trimmed as often as it repeats.
    assertEquals("x", CharsMatcher.string("ima/").trim_leading_from("ima/ima/x").toString());
    assertEquals("<id>S9</id><r>S9</r>", CharsMatcher.string("B1").replace_from("<id>B1</id><r>B1</r>", "S9").get());
    // With no match, the result is empty, not the input unchanged.
    assertFalse(CharsMatcher.string("B1").replace_from("none", "S9").isPresent());
    assertTrue(CharsMatcher.everyCharOf("/db").matching("/db/ima"));
    // Any run of separators splits once, and a leading one gives no empty part.
    assertEquals(java.util.List.of("a", "..", "b"), names(StringSplitter.withAnySeparatorOf("/\\").splitThat("/a\\..//b")));
  }

  private static java.util.List<String> names(Iterable<CharSequence> parts) {
    java.util.List<String> list = new java.util.ArrayList<>();
    parts.forEach(p -> list.add(p.toString()));
    return list;
  }
}
