package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Message;
import fad.app.page.Alert_message_view;
import fad.util.Throwables;

import ima.controller.Mail;

import java.util.Map;

/**
 * Alert shown for a Mail_delivery_exception: the first line is the title, then one line per mail
 * that was not sent, with the innermost cause of its reason (an error wrapping it names only itself).
 */
public class Mail_delivery_exception_view extends Alert_message_view
{
    private final Mail_delivery_exception mail_delivery_exception;

    public Mail_delivery_exception_view(Mail_delivery_exception ex)
    {
        mail_delivery_exception = ex;
        StringBuilder text = new StringBuilder("E-Mail-Versand fehlgeschlagen\n");
        text.append(ex.getMessage());
        for (Map.Entry<Mail, Exception> entry : ex.failed().entrySet()) {
            Throwable reason = Throwables.causal_chain(entry.getValue()).getLast();
            text.append("\n").append(entry.getKey().description()).append(": ")
                .append(reason.getMessage() != null ? reason.getMessage() : reason.getClass().getSimpleName());
        }
        setMessage(new Message(text.toString()));
    }
}
