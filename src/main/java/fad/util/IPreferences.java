package fad.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Settings kept between runs of the program, per user, in a named node of the Java preferences.
 */
public class IPreferences {
  private final Preferences node;

  private IPreferences(Preferences node) {
    this.node = node;
  }

  public static IPreferences getInstance(String name) {
    return getUserPreferences(name);
  }

  public static IPreferences getUserPreferences(String name) {
    return new IPreferences(Preferences.userRoot().node(name));
  }

  /** Stores the value and writes it through at once. */
  public void putLong(String key, long value) {
    node.putLong(key, value);
    try {
      node.flush();
    } catch (BackingStoreException e) {
      Assert.debug("IPreferences: cannot store " + key, e);
    }
  }
}
