package fad.util.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builder for {@link ThreadFactory} instances.
 *
 * @see java.util.concurrent.Executors#defaultThreadFactory()
 */
public class Thread_factory_builder
{
  /** Thread name format. */
  private String name_format = null;

  /** Thread daemon attribute. */
  private Boolean daemon = null;

  /** Thread priority. */
  private Integer priority = null;

  /**
   * Sets the recommended name format. Must follow strategy of {@link java.util.Formatter}. As number
   * to give name with is given, only one % placeholder can be used, with conversion char of value "d"
   * (decimal integer). Full usage must consist of one % placeholder and one conversion char. If this
   * consition is missed {@linkplain java.util.IllegalFormatException exception} will be thrown when
   * thread name is being generated. In this case name will be formatted with default {@link java.util.Locale}.
   * <p>
   * Example can look like this: <code>"My-pool-%d-thread"</code>.
   *
   * @param name_format Thread name format.
   * @return Called instance.
   */
  public Thread_factory_builder name_format(String name_format)
  {
    this.name_format = name_format;
    return this;
  }

  /**
   * Enables daemon thread behaviour. Daemons will not prevent application from
   * finishing, if there are some active daemons.
   *
   * @see Thread#setDaemon(boolean)
   * @param is_daemon Control flag of daemon behaviour.
   * @return Called instance.
   */
  public Thread_factory_builder daemon(boolean is_daemon)
  {
    this.daemon = is_daemon;
    return this;
  }

  /**
   * Sets priority for new threads.
   *
   * @param thread_priority Thread priority.
   * @return Called instance.
   */
  public Thread_factory_builder priority(int thread_priority)
  {
    this.priority = thread_priority;
    return this;
  }

  /**
   * Builds the {@code ThreadFactory} instance using current configuration and returns it.
   * This instance is thread safe and can be used as main {@code ThreadFactory} once build.
   *
   * @return Thread factory with applied configuration.
   */
  public ThreadFactory build()
  {
    // Subclasses change the result by overriding build(Thread_factory_builder), not this method.
    return build(this);
  }

  /**
   * Contract method to build the {@code ThreadFactory} instance. Implementations may
   * override this to support their own features.
   *
   * @see #build()
   *
   * @param builder Thread factory builder.
   * @return Thread factory with applied configuration.
   */
  protected ThreadFactory build(Thread_factory_builder builder)
  {
    // Settings are copied now, so later setter calls on the builder do not change a factory
    // already built.
    final String name_format = builder.name_format;
    final Boolean daemon = builder.daemon;
    final Integer priority = builder.priority;
    // Counting starts at 0, unlike Named_thread_factory: "My-pool-%d-thread" gives
    // "My-pool-0-thread" first. The atomic counter keeps names distinct when the factory is shared
    // across threads.
    final AtomicLong counter = name_format != null
                                 ? new AtomicLong(0)
                                 : null;
    return runnable ->
    {
      Thread thread = null;
      if(name_format != null)
      {
        // A bad format surfaces here, on each thread creation, not when name_format is set.
        String thread_name = String.format(name_format,
                                           counter.getAndIncrement());
        thread = new Thread(runnable, thread_name);
      }
      else
        thread = new Thread(runnable);

      // A null setting leaves the value the new thread inherits from the thread calling newThread.
      if(daemon != null)
        thread.setDaemon(daemon);
      // An out-of-range priority throws IllegalArgumentException here, on each newThread call,
      // rather than in priority().
      if(priority != null)
        thread.setPriority(priority);

      return thread;
    };
  }
}
