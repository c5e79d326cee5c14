/*
 * Receiver for caption and description updates; both defaults ignore their input, so
 * EMPTY_MESSAGE_EVENT_BUS discards everything.
 */
package fad.swingXt.event;

public interface Message_event_bus extends Event_bus {
    public static Message_event_bus EMPTY_MESSAGE_EVENT_BUS = new Message_event_bus(){};
    default public void description(String description){};
    default public void caption(String caption){};
}
