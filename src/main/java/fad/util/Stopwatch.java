package fad.util;

import java.util.concurrent.TimeUnit;

/**
 * Measures the time since start() for the slow-operation warnings of the framework.
 * is_slow() holds after SLOW_MILLIS, is_slow_for_rendering() after RENDERING_MILLIS (a few
 * frames), so the warnings name only operations a user notices.
 */
public class Stopwatch {
  public static final long SLOW_MILLIS = 500;
  public static final long RENDERING_MILLIS = 50;

  private long startNanos;
  private boolean running;

  /** A stopwatch that is not started yet; it reads 0 until start(). */
  public Stopwatch() {
  }

  public static Stopwatch emplace_started() {
    return new Stopwatch().start();
  }

  public Stopwatch start() {
    startNanos = System.nanoTime();
    running = true;
    return this;
  }

  public long elapsed(TimeUnit unit) {
    return unit.convert(running ? System.nanoTime() - startNanos : 0, TimeUnit.NANOSECONDS);
  }

  public boolean is_slow() {
    return elapsed(TimeUnit.MILLISECONDS) > SLOW_MILLIS;
  }

  public boolean is_slow_for_rendering() {
    return elapsed(TimeUnit.MILLISECONDS) > RENDERING_MILLIS;
  }

  /** " 123 ms", to be appended to a log message. */
  @Override
  public String toString() {
    return " " + elapsed(TimeUnit.MILLISECONDS) + " ms";
  }
}
