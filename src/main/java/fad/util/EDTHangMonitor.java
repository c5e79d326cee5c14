package fad.util;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Logs a warning, with the event thread's stack, when the Swing event thread has not run a posted
 * probe for HANG_MILLIS, so the code that blocks the user interface can be found.
 */
public class EDTHangMonitor {
  public static final long HANG_MILLIS = 5000;
  private static final long PROBE_MILLIS = 1000;

  private static Thread monitor;

  private EDTHangMonitor() {
  }

  /** Starts the monitor once; further calls do nothing. */
  public static synchronized void initMonitoring() {
    if (monitor != null) {
      return;
    }
    final AtomicLong lastAnswer = new AtomicLong(System.currentTimeMillis());
    final Thread[] edt = new Thread[1];
    monitor = new Thread(() -> {
      boolean reported = false;
      while (true) {
        EventQueue.invokeLater(() -> {
          edt[0] = Thread.currentThread();
          lastAnswer.set(System.currentTimeMillis());
        });
        try {
          Thread.sleep(PROBE_MILLIS);
        } catch (InterruptedException e) {
          return;
        }
        long silent = System.currentTimeMillis() - lastAnswer.get();
        if (silent > HANG_MILLIS && !reported) {
          reported = true;
          StringBuilder sb = new StringBuilder("EDT does not respond for " + silent + " ms");
          Thread t = edt[0];
          if (t != null) {
            for (StackTraceElement e : t.getStackTrace()) {
              sb.append("\n\tat ").append(e);
            }
          }
          SystemUtil.logger.warning(sb.toString());
        } else if (silent <= HANG_MILLIS) {
          reported = false;
        }
      }
    }, "EDTHangMonitor");
    monitor.setDaemon(true);
    monitor.start();
  }
}
