package inex.messaging;

import fad.app.impl.dialog.Message;
import fad.app.page.Alert_message_view;

/**
 * Alert for an Inex_status_nok_exception: the first line (the title) and the server's message.
 */
public class Inex_status_nok_view extends Alert_message_view {

    private final Inex_status_nok_exception exception;

    public Inex_status_nok_view(Inex_status_nok_exception exception) {
        this.exception = exception;
        setMessage(new Message("Anfrage abgelehnt\n" + exception.meldungen()));
    }
}
