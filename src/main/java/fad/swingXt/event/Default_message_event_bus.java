/*
 * Publishes text messages, exceptions and caption or description updates as Message_event_object
 * events to registered Message_event_listener instances through Event_bus_base. Each fire method
 * funnels into fireEvent with on_message as the callback. Most events carry source(), which is the
 * bus given to the constructor, or this bus when none was given. Caption and description are
 * stored here and announced again as messages whose value is the new text.
 */
package fad.swingXt.event;

import java.util.logging.Level;

public class Default_message_event_bus extends Event_bus_base implements MessageSource, Message_event_bus {
    public static String ID = Default_message_event_bus.class.getCanonicalName();

    public Default_message_event_bus(Message_event_bus source){
        super(source);
    }

    @Override
    public <L extends Message_event_listener> void addMessageListener(L listener){
        register(listener);
    }

    @Override
    public <L extends Message_event_listener> void removeMessageListener(L listener){
        unregister(listener);
    }

    private void fire_message_event(Message_event_object event_object){
        fireEvent(Message_event_listener::on_message, event_object);
    }

    @Override
    public Message_event_bus source(){
        return (Message_event_bus) super.source();
    }

    public void fireMessage(String message){
        fireMessage(message, Level.INFO);
    }

    public void fireMessage(String message, Level level){
        fireMessage(new Message_event_object(source(), message, level));
    }

    public void fireMessage(Message_event_object e) {
        fire_message_event(e);
    }

    public void fireException(Throwable throwable){
        // The throwable becomes the message object, so getThrowable returns it and the level stays
        // at the INFO default.
        fireException(new Message_event_object(source(), throwable));
    }

    public void fireException(Message_event_object e){
        fireMessage(e);
    }

    private String description = "";

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        // Unlike fireMessage(String), the event's source is this bus, not source(); the message is
        // the key UPDATE_DESCRIPTION and the new text travels in getValue.
        fireMessage(new Message_event_object(this, "UPDATE_DESCRIPTION", description));
    }

    private String caption = "";

    @Deprecated
    public void setText(String caption) {
        this.caption = caption;
        fireMessage(new Message_event_object(this, "UPDATE_CAPTION", caption));
    }

    public String getText() {
        return caption;
    }

    @Override
    public void caption(String caption) {
        setText(caption);
    }

    @Override
    public void description(String description) {
        setDescription(description);
    }
}
