package fad.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A version such as a JVM's "1.8.0_292", "21.0.5" or "25-ea". The numbers are read in order,
 * whatever separates them, and compared one by one; a missing number counts as 0, so "1.9"
 * equals "1.9.0" and "" is lower than any other. Text after the numbers ("-ea") is ignored.
 */
public class Version implements Comparable<Version> {
  private final String text;
  private final int[] numbers;

  public Version(String text) {
    this.text = text == null ? "" : text;
    List<Integer> parts = new ArrayList<>();
    int i = 0;
    int n = this.text.length();
    while (i < n && Character.isDigit(this.text.charAt(i))) {
      int start = i;
      while (i < n && Character.isDigit(this.text.charAt(i))) {
        i++;
      }
      parts.add(Integer.parseInt(this.text.substring(start, Math.min(i, start + 9))));
      // One separator between numbers; anything else ends the version.
      if (i < n && ".,_".indexOf(this.text.charAt(i)) >= 0) {
        i++;
      } else {
        break;
      }
    }
    numbers = parts.stream().mapToInt(Integer::intValue).toArray();
  }

  @Override
  public int compareTo(Version other) {
    int length = Math.max(numbers.length, other.numbers.length);
    for (int i = 0; i < length; i++) {
      int a = i < numbers.length ? numbers[i] : 0;
      int b = i < other.numbers.length ? other.numbers[i] : 0;
      if (a != b) {
        return a < b ? -1 : 1;
      }
    }
    return 0;
  }

  @Override
  public String toString() {
    return text;
  }
}
