package net.evvemex.ima.messaging;

/**
 * A document that can hand out an eVB (electronic insurance confirmation) number, which an
 * EvbMessage carries.
 */
public interface EVB_provider
{
    CharSequence getEvb();
}
