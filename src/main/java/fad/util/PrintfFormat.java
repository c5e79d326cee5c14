package fad.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats arguments by a C printf pattern ("%s", "%5.2f", "%i", "%ld", ...). The C forms Java
 * lacks are translated: %i and %u become %d, and the length modifiers h, l, L are dropped.
 */
public class PrintfFormat {
  private static final Pattern SPEC = Pattern.compile("%([-#+ 0,(<]*\\d*(?:\\.\\d+)?)(hh|h|ll|l|L|q|j|z|t)?([a-zA-Z%])");

  private final String pattern;

  public PrintfFormat(String pattern) {
    Matcher m = SPEC.matcher(pattern);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String conversion = m.group(3);
      if (conversion.equals("i") || conversion.equals("u")) {
        conversion = "d";
      }
      m.appendReplacement(sb, Matcher.quoteReplacement("%" + m.group(1) + conversion));
    }
    m.appendTail(sb);
    this.pattern = sb.toString();
  }

  public String sprintf(Object... args) {
    return String.format(pattern, args);
  }
}
