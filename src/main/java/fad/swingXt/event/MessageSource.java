/*
 * Listener-registration view of a message bus plus a description getter; Default_message_event_bus
 * implements it.
 */
package fad.swingXt.event;

@Deprecated
public interface MessageSource {
    String getDescription();

    <L extends Message_event_listener> void addMessageListener(L l);

    <L extends Message_event_listener> void removeMessageListener(L l);
}
