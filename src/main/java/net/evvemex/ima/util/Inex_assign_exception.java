package net.evvemex.ima.util;

/**
 * An incoming INEX mail could not be assigned to a document. The message says why, for the user.
 */
public class Inex_assign_exception extends Exception
{
    public Inex_assign_exception(String message)
    {
        super(message);
    }
}
