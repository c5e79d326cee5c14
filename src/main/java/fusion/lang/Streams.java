package fusion.lang;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers: copying, reading to a string and closing.
 */
public class Streams {
  protected Streams() {
  }

  /** Copies the rest of in to out; neither is closed. Returns the bytes copied. */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return in.transferTo(out);
  }

  /** Reads the stream to its end as UTF-8 and closes it. */
  public static String toString(InputStream in) throws IOException {
    try (InputStream is = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      is.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  /** Closes quietly; null is ignored, an IOException is dropped. */
  public static void close(Closeable closeable) {
    close(closeable, true);
  }

  /** Closes; with suppress false an IOException is rethrown as UncheckedIOException. */
  public static void close(Closeable closeable, boolean suppress) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      if (!suppress) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
