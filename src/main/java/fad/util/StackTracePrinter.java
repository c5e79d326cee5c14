package fad.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The full stack trace of a throwable, causes included, as text.
 */
public class StackTracePrinter {
  private final Throwable throwable;

  public StackTracePrinter(Throwable throwable) {
    this.throwable = throwable;
  }

  @Override
  public String toString() {
    if (throwable == null) {
      return "";
    }
    StringWriter out = new StringWriter();
    try (PrintWriter writer = new PrintWriter(out)) {
      throwable.printStackTrace(writer);
    }
    return out.toString();
  }
}
