/*
 * Message listener carrying the Swing marker, so single-listener delivery through fire_event goes
 * to the event dispatch thread.
 */
package fad.swingXt.event;

public interface Swing_message_listener extends Message_event_listener, Swing_event_listener {
}
