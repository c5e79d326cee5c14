package fad.util;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * Registers itself with the focus manager and hands its events on to a listener it holds only
 * weakly; once that listener is collected it removes itself from the focus manager.
 */
public class WeakPropertyChangeListener implements PropertyChangeListener {
  private final WeakReference<PropertyChangeListener> listener;
  private final KeyboardFocusManager source;

  public WeakPropertyChangeListener(PropertyChangeListener listener, KeyboardFocusManager source) {
    this.listener = new WeakReference<>(listener);
    this.source = source;
    source.addPropertyChangeListener(this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    PropertyChangeListener target = listener.get();
    if (target == null) {
      source.removePropertyChangeListener(this);
    } else {
      target.propertyChange(event);
    }
  }
}
