package fad.util;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * Hands the events of the focus manager it is registered with on to a listener it holds only
 * weakly; once that listener is collected it removes itself from the focus manager. Whoever wants
 * the events registers it (Swing_action keeps one without registering it, so a controller given to
 * an action stays its controller when the focus moves).
 */
public class WeakPropertyChangeListener implements PropertyChangeListener {
  private final WeakReference<PropertyChangeListener> listener;
  private final KeyboardFocusManager source;

  public WeakPropertyChangeListener(PropertyChangeListener listener, KeyboardFocusManager source) {
    this.listener = new WeakReference<>(listener);
    this.source = source;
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
