package inex.messaging;

import fad.messaging.config.AbstractMessagingConfiguration;
import fad.swingXt.Memento;

/**
 * Messaging configuration of an inex service: the user and the token of a kind of access
 * (getTokenType), kept in the application's memento, and the handler that requests new tokens.
 */
public abstract class Inex_messaging_configuration extends AbstractMessagingConfiguration {

    /** The handler that sends the token requests of this configuration. */
    public abstract Inex_message_handler create_token_message_handler();

    /** Where user and token are kept between runs; null when there is no application memento. */
    public abstract Memento memento();

    /** Whether the stored user is still the one this configuration should act for. */
    public abstract boolean is_user_valid();
}
