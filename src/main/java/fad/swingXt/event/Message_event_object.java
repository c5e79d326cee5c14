/*
 * Event carrying a message object, an optional string value and a logging Level that defaults to
 * INFO. The message may be any object, and a Throwable is handled specially by getMessage and
 * getThrowable.
 */
package fad.swingXt.event;

import fusion.lang.Strings;

import java.util.EventObject;
import java.util.logging.Level;

public class Message_event_object extends EventObject {
    private Object message;
    private String value;
    //(错误>警告>信息)
    private Level level = Level.INFO;
    public Message_event_object(Object source) {
        super(source);
    }
    public Message_event_object(Object source, Object message) {
        super(source);
        this.message = message;
    }

    public Message_event_object(Object source, Object message, Level level) {
        this(source, message);
        this.level = level;
    }

    /**
     * Keeps the INFO default level; the four-argument form sets both value and level.
     */
    public Message_event_object(Object source, Object message, String value) {
        this(source, message);
        this.value = value;
    }

    public Message_event_object(Object source, Object message, String value, Level level) {
        this(source, message);
        this.value = value;
        this.level = level;
    }


    /**
     * Returns "" when there is no message, the throwable's own getMessage for a Throwable (which
     * may itself be null), and toString for anything else.
     */
    public String getMessage() {
        if (message == null) return "";
        Throwable throwable = getThrowable();
        if(throwable == null) return message.toString();
        return throwable.getMessage();
    }

    public Throwable getThrowable(){
        if(message != null && message instanceof Throwable){
            return (Throwable)message;
        }
        return null;
    }

    public Object getMessageObject() {
        return message;
    }

    public String getValue(){
        return Strings.nullToEmpty(value);
    }

    public Level getLevel(){
        return level;
    }
}
