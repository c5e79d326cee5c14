/*
 * Writes debug text to the logger and, once a log directory is set, to a lazily opened log file,
 * and adds assertion helpers on top of fusion.lang.Assert. Every debug overload funnels into the
 * three-argument debug, which formats, timestamps each line and routes the result. openStream
 * opens the file on the first write after setLogPath and keeps that one stream for the rest of the
 * run. The stream, version and path are static and shared by all callers, and no access to them is
 * synchronized.
 */
package fad.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import managed_data.Managed_document;
import managed_data.Managed_document_id;

public class Assert extends fusion.lang.Assert
{
  /**
   * Stays null until openStream succeeds; once set, it is never closed or replaced, so a later
   * setLogPath does not switch files.
   */
  private static OutputStream os = null;
  private static String version = null;
  private static String logPath = null;

  /**
   * Deklaration des gewünschten Pfades für Debugging-Texte.
   * 
   * Texte werden nur in eine Datei gespeichert, wenn ein Pfad gesetzt ist.
   * 
   * Wird kein Pfad gesetzt, gehen Debugging-Texte nur an den Logger.
   */
  public static void setLogPath(String logPath_new) {
    logPath = logPath_new;
    new File(logPath).mkdirs();
  }

  public static final void assertErrorLoading(Managed_document_id docID) {
    debug(String.format("Couldn't load document %s it is ignored ", docID));
  }

  public static final void throwRuntimeError(String fmt, Object... args) {
    throw new RuntimeException(String.format(fmt, args));
  }

  public static final void assertException(Exception e) {
    debug(e.getLocalizedMessage(), true);
  }

  public static final void assertException(FileNotFoundException ex) {
    debug(ex.getLocalizedMessage(), true);
  }

  /**
   * Starts at ex.getCause(), not at ex itself, and returns the first cause whose class is cls or a
   * subclass, or null if the chain ends first.
   */
  public static final <T extends Throwable> T getCause(Exception ex, Class<T> cls) {
    Throwable c = ex.getCause();
    while (c != null && !cls.isAssignableFrom(c.getClass()))
      c = c.getCause();

    return (T) (c != null && cls.isAssignableFrom(c.getClass()) ? c : null);
  }

  public static final void assertJXPathResolution(Managed_document d, String xpath) {
    debug(String.format("Couldn't resolve field path (fields.xsl) %s for document %s", xpath, d));
  }

  public static void setVersion(String ver) {
    Assert.version = ver;
  }

  public static String getLogPath() {
    return logPath;
  }
  
  private static boolean openStream() {
    try {
      if (Assert.os == null && Assert.logPath != null) {
        File dir = new File(Assert.logPath);
        if (!dir.exists()) {
          dir.mkdirs();
        }
        // The name has minute precision, so two runs started in the same minute write to the same
        // name.
        String fname = "log-" + DateUtil.formatZeit("dd-MM-yyyy-HH-mm", new Date()) + ".log";
        File logfile = new File(dir, fname);
        os = new FileOutputStream(logfile);
        // This nested debug call re-enters openStream, but os is already set, so the version
        // becomes the file's first entry without recursing again.
        if (Assert.version != null) {
          debug(Assert.version);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return os != null;
  }
  
  public static final boolean DEBUG = true;
  
  public static final void debug(String text, boolean severe) {
    debug(text, severe, new Object[0]);
  }
  
  public static final void debug(String text, Object... args) {
    debug(text, true, args);
  }
  
  public static final void debug(String text, boolean severe, Object... args) {
    // Without args the text is used as is, so a literal % in an unformatted message is safe.
    if (args != null && args.length > 0) {
      text = String.format(text, args);
    }
    
    if (null == text) {
      text = "<Leere Debug-Meldung!>";
    }
    
    // Nachricht in Ausgabe ueberfuehren
    StringBuffer sb = new StringBuffer();
    String pre = DateUtil.formatZeit("dd-MM-yyyy:HH:mm:ss: ", new Date());
    
    // StringTokenizer skips empty tokens, so "a\n\nb" yields two prefixed lines and blank lines
    // are dropped.
    StringTokenizer st = new StringTokenizer(text, "\n");
    while (st.hasMoreTokens()) {
      String txt = pre + st.nextToken();
      sb.append(txt).append('\n');
    }
    
    try {
      // Severe text goes to the logger here and is then also written to the file, or logged a
      // second time at info level when no file is open.
      if (severe) {
        SystemUtil.logger.severe(sb.toString());
      }
      
      // In die Logdatei schreiben, wenn ein Stream existiert, sonst an den Logger
      byte[] bos = sb.toString().getBytes();
      
      if (Assert.openStream()) {
        os.write(bos);
        os.flush();
      } else {
        SystemUtil.logger.info(sb.toString());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static final void debug(String msg, Throwable cause) {
    final Throwable t = new Throwable(msg, cause);
    debug(t);
  }
  
  /**
   * The whole stack trace goes out as one severe message, with each of its lines timestamped.
   */
  public static final void debug(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    debug(sw.toString());
  }

  public static final void debug(List lst) {
    for (String msg : (List<String>) lst)
      debug(msg);
  }
  
  // Assert-Funktionen
  public static void isTrue(boolean t, String msg) {
    if (!t) throw new IllegalArgumentException(msg);
  }
  
  /**
   * Only logs when e is null and returns e unchanged, so callers must still handle null.
   */
  public static <E> E notNull(E e, String msg, Object... args) {
    if (e == null) {
      Assert.debug(String.format(msg, args));
    }
    
    return e;
  }
  
  public static void check_arg(boolean t, Object msg, Object... args) {
    if (!t) {
      throw new IllegalArgumentException(String.format(String.valueOf(msg), args));
    }
  }
  
  public static void check_state(boolean t, String msg) {
    
  }
}
