package inex.messaging;

import inex.messaging.token.Inex_token_manager;

/**
 * The inex handler of the transfer service, whose answers carry their files as MTOM parts (the
 * bean "inexTransferMessageHandler").
 */
public class Inex_mtom_message_handler extends Inex_message_handler {

    public Inex_mtom_message_handler() {
        super();
    }

    public Inex_mtom_message_handler(Inex_token_manager token_manager) {
        super(token_manager);
    }
}
