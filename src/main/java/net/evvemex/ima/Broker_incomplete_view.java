/*
 * Alert view for a Broker_incomplete_exception. The constructor sets a fixed German message
 * stating that the broker's data must be filled in completely and keeps the exception in a field.
 * The button bar uses the inherited actions unchanged.
 */
package net.evvemex.ima;

import fad.app.impl.dialog.Message;
import fad.app.page.Alert_message_view;

import java.util.Collection;

import javax.swing.Action;

import net.evvemex.ima.gui.node.Broker_incomplete_exception;

public class Broker_incomplete_view extends Alert_message_view {

    private final Broker_incomplete_exception broker_incomplete_exception;

    public Broker_incomplete_view(Broker_incomplete_exception ex) {
        setMessage(new Message("Vermittler unvollständig\n"
                + "Der Vermittler ist unvollständig. Die Daten für den Vermittler müssen vollständig ausgefüllt sein."));
        broker_incomplete_exception = ex;
    }

    @Override
    public Collection<Action> actions_for_button_bar() {
        return super.actions_for_button_bar();
    }
}
