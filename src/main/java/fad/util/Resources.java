package fad.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The framework's resource lookup (fad.lang.Resources) under its fad.util name, with getFile.
 */
public class Resources extends fad.lang.Resources {

  protected Resources() {
  }

  /**
   * The file behind a URL: a file: URL gives its file, any other URL (a jar: entry, http) is
   * copied to a new temporary file.
   */
  public static File getFile(URL url) throws IOException {
    if ("file".equals(url.getProtocol())) {
      try {
        return new File(url.toURI());
      } catch (URISyntaxException | IllegalArgumentException e) {
        return new File(url.getPath());
      }
    }
    String name = new File(url.getPath()).getName();
    File file = File.createTempFile("resource", name.isEmpty() ? ".tmp" : "-" + name);
    file.deleteOnExit();
    try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
      in.transferTo(out);
    }
    return file;
  }
}
