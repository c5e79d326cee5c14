package fad.swingXt.filter;

import java.util.EventListener;

/**
 * Listener for Filter state changes.
 */
public interface Filters_listener extends EventListener {

  /**
   * Call back invoked when one or more {@link fad.swingXt.filter.Filter}s have changed.
   */
  public void filters_changed();

}
