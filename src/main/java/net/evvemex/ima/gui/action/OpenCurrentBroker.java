package net.evvemex.ima.gui.action;

import ima.controller.Broker;

import net.evvemex.ida.gui.action.Managed_abstract_action;

/**
 * Opens the broker the program works for ("cmd_open_current_broker"): the one chosen in the
 * preferences, else the one of the licence or the only one, else a new one (Broker.emplace_broker).
 */
public class OpenCurrentBroker extends Managed_abstract_action {

    public OpenCurrentBroker() {
        super("cmd_open_current_broker");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Broker broker = Broker.emplace_broker();
        show_document(broker);
        return true;
    }
}
