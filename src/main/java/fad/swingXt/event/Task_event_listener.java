/*
 * Listener told through task_attached when it is registered on an Event_bus_base, receiving that
 * bus's source; the default ignores it.
 */
package fad.swingXt.event;

import java.util.EventListener;

@Deprecated
public interface Task_event_listener extends EventListener {
    default void task_attached(Object source){};
}
