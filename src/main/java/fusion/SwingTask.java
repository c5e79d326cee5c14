package fusion;

import javax.swing.SwingUtilities;

/**
 * A piece of work for the Swing event thread: exec() runs start() there, at once when called on
 * that thread, otherwise as soon as the thread is free.
 */
public abstract class SwingTask {

  /** The work; returns whether it was done. */
  protected abstract boolean start();

  public void exec() {
    if (SwingUtilities.isEventDispatchThread()) {
      start();
    } else {
      SwingUtilities.invokeLater(this::start);
    }
  }
}
