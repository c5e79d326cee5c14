/*
 * Callback for message events; the default on_message does nothing, so implementers override only
 * what they need.
 */
package fad.swingXt.event;

public interface  Message_event_listener extends Task_event_listener{
    default public void on_message(Message_event_object e){};
}
