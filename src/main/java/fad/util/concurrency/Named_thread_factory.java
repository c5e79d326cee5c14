package fad.util.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that gives threads name in the format of <code>name_format</code> with <code>%d</code>
 * replaced with sequence number of newly created thread.
 */
public class Named_thread_factory implements ThreadFactory
{
  /**
   * Thread number provider. Counts numbers monotonically in a thread safe manner.
   */
  private final AtomicInteger thread_number = new AtomicInteger(1);

  /**
   * Name format.
   */
  private final String name_format;

  /**
   * Creates new named thread factory with given name format.
   *
   * @param name_format Name format.
   */
  public Named_thread_factory(String name_format)
  {
    this.name_format = name_format;
  }

  @Override
  public Thread newThread(Runnable r)
  {
    // Numbering starts at 1, so "worker-%d" yields "worker-1", "worker-2", and so on; name_format
    // must accept one integer argument.
    Thread thread = new Thread(r, String.format(name_format, thread_number.getAndIncrement()));
    // Every thread is a daemon, so these threads never keep the JVM alive on their own.
    thread.setDaemon(true);
    return thread;
  }
}
