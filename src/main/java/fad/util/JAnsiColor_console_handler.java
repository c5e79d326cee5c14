package fad.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A console handler that colours each record by its level with ANSI escape codes (red for
 * SEVERE, yellow for WARNING), when the program runs on a terminal.
 */
class JAnsiColor_console_handler extends ConsoleHandler {
  private static final String RESET = "\u001B[0m";
  private static final boolean COLOURS = System.console() != null && !System.getProperty("os.name", "").toLowerCase().contains("windows");

  @Override
  public synchronized void setFormatter(Formatter formatter) {
    super.setFormatter(COLOURS ? new Colour_formatter(formatter) : formatter);
  }

  private static final class Colour_formatter extends Formatter {
    private final Formatter inner;

    Colour_formatter(Formatter inner) {
      this.inner = inner;
    }

    @Override
    public String format(LogRecord record) {
      String text = inner.format(record);
      int level = record.getLevel().intValue();
      if (level >= Level.SEVERE.intValue()) {
        return "\u001B[31m" + text + RESET;
      }
      if (level >= Level.WARNING.intValue()) {
        return "\u001B[33m" + text + RESET;
      }
      return text;
    }
  }
}
