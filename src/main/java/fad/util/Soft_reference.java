package fad.util;

import java.lang.ref.Reference;

/**
 * Reference helpers.
 */
public class Soft_reference {
  private Soft_reference() {
  }

  /** The referent, or null when the reference itself is null or cleared. */
  public static <T> T dereference(Reference<T> reference) {
    return reference == null ? null : reference.get();
  }
}
