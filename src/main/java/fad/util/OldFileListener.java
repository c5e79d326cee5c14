package fad.util;

import java.io.File;

/**
 * Told by OldFileMonitor when a watched file changes.
 */
public interface OldFileListener {
  void fileChanged(File file);
}
