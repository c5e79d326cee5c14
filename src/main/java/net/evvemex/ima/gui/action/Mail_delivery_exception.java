package net.evvemex.ima.gui.action;

import ima.controller.Mail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thrown by Send_mails_helper once every mail of a run was tried: it carries each mail that could
 * not be delivered with the error that stopped it. Mail_delivery_exception_view shows it.
 */
public class Mail_delivery_exception extends Exception
{
    private final Map<Mail, Exception> failed;

    public Mail_delivery_exception(Map<Mail, Exception> failed)
    {
        super(failed.size() + " E-Mail(s) konnten nicht versendet werden.");
        this.failed = Collections.unmodifiableMap(new LinkedHashMap<>(failed));
    }

    public Map<Mail, Exception> failed()
    {
        return failed;
    }
}
