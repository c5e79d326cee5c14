/*
 * Marker that makes Event_bus_base.fire_event run a listener's callback on the AWT event dispatch
 * thread.
 */
package fad.swingXt.event;

import java.util.EventListener;

public interface Swing_event_listener extends EventListener {
}
