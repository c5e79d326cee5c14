/*
 * Alert dialog shown when a sync fails with a payment-required exception. Its message and buttons
 * offer buying a license and replacing the local data from the server. When the exception's data
 * parses as a remote broker id and exactly one local Broker exists, they also offer a merge. The
 * refresh and merge buttons are Swing_actions with this view as controller, so their commands come
 * back through execute, isEnabled and hasAction.
 */
package net.evvemex.ima;

import fad.app.impl.Application;
import fad.app.impl.dialog.Message;
import fad.app.page.Alert_message_view;
import fad.swingXt.Hyperlink_visit_listener;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.syncml.Syncml_payment_required_exception;
import fad.util.Assert;

import ima.controller.Broker;
import ima.sync.IMA_sync;
import ima.sync.ui.IMA_sync_broker_merge_action;
import ima.sync.ui.IMA_sync_refresh_from_server_action;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.swing.Action;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

/**
 * Sync with payment required dialog
 *
 */
public class Syncml_payment_required_view extends Alert_message_view {

    /**
     * Source of the remote broker id; its data_ext text is parsed again on every remote_broker_id
     * call.
     */
    private final Syncml_payment_required_exception payment_required_exception;
    /**
     * Built on the first actions_for_button_bar call and returned unchanged afterwards, so the set
     * of buttons is fixed from then on.
     */
    private Swing_action_list action_list;

    public Syncml_payment_required_view(Syncml_payment_required_exception payment_required_exception) {
        this.payment_required_exception = payment_required_exception;
        try {
            // The message is set once here; if building it throws Managed_exception, the exception
            // goes to Assert.debug and this constructor sets no message.
            setMessage(new Message(message()));
        } catch (Managed_exception e) {
            Assert.debug(e);
        }
    }

    private Optional<Managed_document_id> remote_broker_id() {
        try {
            // An id that fails to parse is treated as absent rather than raised.
            return Optional.of(new Managed_document_id(payment_required_exception.data_ext()));
        } catch (Invalid_document_id_error invalidDocumentIdError) {
            return Optional.empty();
        }
    }

    private boolean merge_action_available() {
        // Same test as message(): merging is offered only with a parseable remote id and exactly
        // one local broker.
        return remote_broker_id().isPresent() && Broker.count() == 1;
    }

    @Override
    public Collection<Action> actions_for_button_bar() {
        if (action_list != null)
            return action_list;
        action_list = new Swing_action_list();
        // Button order is buy licenses, glue, replace local data, then a gap and the merge button
        // when it is available.
        action_list.add(buy_licenses_action());
        action_list.addGlue();
        action_list.add(refresh_from_server_action());
        if (merge_action_available()) {
            action_list.addGap();
            action_list.add(merge_action());
        }
        return action_list;
    }

    private Swing_action refresh_from_server_action() {
        Swing_action action = new Swing_action();
        action.setActionCommand("cmd_ima_sync_refresh_from_server");
        action.setController(this);
        action.setName("Lokal Ersetzen");
        action.setController(this);
        return action;
    }

    private Action buy_licenses_action() {
        // Opens the license shop page through Hyperlink_visit_listener, then closes this dialog's
        // window.
        return new Swing_action("buy_licenses_command", "Lizenz Kaufen") {
            @Override
            protected boolean doExecute() throws Throwable {
                Hyperlink_visit_listener.visit(new URI("https://secure.vendor.example/holder.publish.produkte.index.html?ProdukteBox[action]=multi_abo&ProdukteBox[produkt]=92"), Syncml_payment_required_view.this);
                Syncml_payment_required_view.this.getPage().getApplicationWindow().close();
                return true;
            }
        };
    }

    @Override
    public Swing_action cancel_action() { return cancel_action; }

    private Action merge_action() {
        Swing_action action = new Swing_action();
        action.setActionCommand("cmd_ima_sync_broker_merge");
        action.setController(this);
        action.setName("Zusammenführen");
        action.setController(this);
        return action;
    }

    @Override
    public boolean execute(String command, Map<Object, Object> param) throws Throwable {
        // The window is closed before any command runs, including commands passed on to the
        // superclass.
        getPage().getApplicationWindow().close();
        switch (command) {
            case "cmd_ima_sync_broker_merge":
                // get() relies on isEnabled disabling this command when the remote id does not
                // parse; without a parseable id it throws NoSuchElementException.
                return new IMA_sync_broker_merge_action(remote_broker_id().get()).execute(param);
            case "cmd_ima_sync_refresh_from_server":
                IMA_sync sync = ((IMA_app_advisor) Application.app_advisor()).ima_sync();
                return new IMA_sync_refresh_from_server_action(sync).execute(param);
            default:
                return super.execute(command, param);
        }
    }

    @Override
    public boolean isEnabled(String commandId) {
        switch (commandId) {
            case "cmd_ima_sync_broker_merge":
                // Merging is enabled on the remote id alone; the local broker count only decides
                // whether the button is added.
                return remote_broker_id().isPresent();
            case "cmd_ima_sync_refresh_from_server":
                return true;
            default:
                return super.isEnabled(commandId);
        }
    }

    @Override
    public boolean hasAction(String command) {
        switch (command) {
            case "cmd_ima_sync_broker_merge":
            case "cmd_ima_sync_refresh_from_server":
                return true;
            default:
                return super.hasAction(command);
        }
    }

    private String message() throws Managed_exception {
        String message = "Es sind Daten unterschiedlicher Vermittler lokal und im IMASync-Konto vorhanden\n" +
                "Um mehrere Vermittler zu verwalten muss eine weitere Vermittler-Lizenz gekauft werden.";
        Optional<Managed_document_id> broker_id = remote_broker_id();
        int local_broker_count = Broker.count();
        // With a parseable remote id and one local broker, the text ends "...zusammengeführt oder
        // ersetzt werden."; otherwise it ends "...Konto ersetzt werden."
        if (broker_id.isPresent() && local_broker_count == 1)
            message += " Die lokalen Daten können alternativ mit den Daten aus dem IMASync Konto zusammengeführt oder ";
        else
            message += " Die lokalen Daten können alternativ mit den Daten aus dem IMASync Konto ";
        message += "ersetzt werden.";
        return message;
    }
}
