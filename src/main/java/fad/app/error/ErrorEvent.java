/*
 * Event object that carries a Throwable to error listeners, with the reporting object as its
 * source.
 */
package fad.app.error;

import java.util.EventObject;

public class ErrorEvent extends EventObject {

    private Throwable throwable;


    public ErrorEvent(Throwable throwable, Object source) {
        super(source);
        this.throwable = throwable;
    }
    public Throwable getThrowable() {
        return throwable;
    }
}
