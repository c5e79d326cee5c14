/*
 * Callback interface through which Error_support delivers each reported error event.
 */
package fad.app.error;

import java.util.EventListener;

public interface Error_listener extends EventListener {
    public void error_occurred(ErrorEvent evt);
}
