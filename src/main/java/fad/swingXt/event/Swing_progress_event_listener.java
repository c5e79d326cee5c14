/*
 * Progress listener type that Event_bus_base.register stores in its UI set, whose callbacks
 * fireEvent sends through Swing.dispatch_to_edt.
 */
package fad.swingXt.event;

import java.util.EventListener;

public interface Swing_progress_event_listener extends Progress_event_listener, Swing_event_listener, EventListener {
}
