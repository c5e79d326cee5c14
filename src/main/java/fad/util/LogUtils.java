package fad.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logging helpers over java.util.logging. The levels ERROR, WARN and INFO (and their int values,
 * which the message dialogs take) map to SEVERE, WARNING and INFO. Loggers from getLogger() log
 * through the framework's global logger; once logRootDirectory is set they also write to
 * "logs/application.log" below it.
 */
public class LogUtils {
  public static final Level ERROR = Level.SEVERE;
  public static final Level WARN = Level.WARNING;
  public static final Level INFO = Level.INFO;
  public static final int ERROR_INT = ERROR.intValue();
  public static final int WARN_INT = WARN.intValue();
  public static final int INFO_INT = INFO.intValue();

  /** The directory of the log files; set by the application once its data directory is known. */
  public static File logRootDirectory;

  private static File handlerDirectory;
  private static Handler fileHandler;

  private LogUtils() {
  }

  public static Logger getLogger(String name) {
    Logger logger = Logger.getLogger(name);
    if (logger.getParent() != SystemUtil.logger && logger != SystemUtil.logger) {
      logger.setParent(SystemUtil.logger);
    }
    Handler handler = file_handler();
    if (handler != null) {
      boolean present = false;
      for (Handler h : logger.getHandlers()) {
        present |= h == handler;
      }
      if (!present) {
        logger.addHandler(handler);
      }
    }
    return logger;
  }

  private static synchronized Handler file_handler() {
    File root = logRootDirectory;
    if (root == null) {
      return null;
    }
    if (!root.equals(handlerDirectory)) {
      handlerDirectory = root;
      try {
        File dir = new File(root, "logs");
        dir.mkdirs();
        FileHandler handler = new FileHandler(new File(dir, "application.log").getPath(), 5_000_000, 2, true);
        handler.setFormatter(new SimpleFormatter());
        fileHandler = handler;
      } catch (IOException e) {
        SystemUtil.logger.warning("LogUtils: no log file in " + root + ": " + e);
        fileHandler = null;
      }
    }
    return fileHandler;
  }

  /** A logger that prints only to the console, at every level from INFO up. */
  public static Logger console_logger(String name) {
    Logger logger = Logger.getLogger(name + ".console");
    synchronized (LogUtils.class) {
      if (logger.getHandlers().length == 0) {
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
      }
    }
    return logger;
  }

  public static void warn(String loggerName, String message) {
    getLogger(loggerName).warning(message);
  }

  public static void error(String loggerName, String message) {
    getLogger(loggerName).severe(message);
  }
}
