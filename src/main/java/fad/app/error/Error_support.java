/*
 * Central error reporting: report logs a stack trace and fans an ErrorEvent out to the registered
 * listeners, on the Swing event thread unless AWT is headless. Loading the class replaces the
 * system event queue with a proxy, so any Throwable that escapes AWT event dispatch also goes
 * through report. Listeners live in a copy-on-write list, so they may be added or removed while an
 * event is being delivered. Two helpers inspect throwables: check looks for a type, and the
 * connectivity test walks the cause chain.
 */
package fad.app.error;

import fad.util.Assert;
import fad.util.StackTracePrinter;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public class Error_support {
  public static boolean ignore = false;
  private static List<Error_listener> listeners;

  static {
    Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueueProxy());
    listeners = new CopyOnWriteArrayList<Error_listener>();
  }

  /**
   * Looks only at t and its immediate cause, never deeper. Returns null when neither is an
   * instance of clazz.
   */
  public static <T extends Throwable> T check(Throwable t, Class<T> clazz) {
    if (clazz.isInstance(t)) {
      return clazz.cast(t);
    } else {
      Throwable cause = t.getCause();
      if (cause != null && clazz.isInstance(cause)) {
        return clazz.cast(cause);
      }
    }
    return null;
  }

  public static void report(Throwable t) {
    Assert.debug(new StackTracePrinter(t).toString());
    fireErrorEvent(t, new Error_support());
  }

  public static void addErrorListener(Error_listener listener) {
    listeners.add(listener);
  }
  public static void removeErrorListener(Error_listener listener) {
    listeners.remove(listener);
  }

  private static void doFireErrorEvent(ErrorEvent evt) {
    for (Error_listener listener : listeners)
      listener.error_occurred(evt);
  }

  private static void fireErrorEvent(final Throwable t, Object source) {
    final ErrorEvent evt = new ErrorEvent(t, source);

    if (GraphicsEnvironment.isHeadless()) {
      doFireErrorEvent(evt);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            doFireErrorEvent(evt);
          }
      });
    }
  }

  private static class EventQueueProxy extends EventQueue {
      @Override
      protected void dispatchEvent(AWTEvent newEvent) {
        try {
          super.dispatchEvent(newEvent);
        } catch (Throwable t) {
         report(t);
        }
      }
  }

  /**
   * True when err is null or when an up, non-loopback interface exists; the interfaces are checked
   * again at each cause level. A SocketException also yields true.
   */
  public static boolean is_internet_connection_available(Throwable err) {
    try {
      boolean found = false;
      for (Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces(); list.hasMoreElements();) {
         NetworkInterface iface = list.nextElement();
         if (iface.isUp() && !iface.isLoopback()) {
           found = true;
           break;
         }
      }

      if (err == null)
        return true;
      if (!found)
        return false;

      return is_internet_connection_available(err.getCause());
    } catch(SocketException e){
      return true;
    }
  }
}
