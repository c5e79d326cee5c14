package inex.messaging.token;

import fad.app.impl.dialog.Message;
import fad.app.page.Alert_message_view;

/**
 * Alert for an Inex_token_message_exception: no token could be had for the inex services.
 */
public class Inex_token_message_exception_view extends Alert_message_view {

    private final Inex_token_message_exception exception;

    public Inex_token_message_exception_view(Inex_token_message_exception exception) {
        this.exception = exception;
        setMessage(new Message("Anmeldung fehlgeschlagen\n" + exception.getMessage()));
    }
}
