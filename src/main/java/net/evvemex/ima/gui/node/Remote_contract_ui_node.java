/*
 * Gives a remote contract node its own action set, built from scratch rather than inherited: open,
 * new outgoing for a single selection, contract issuing, and delete/remove for non-fixture
 * documents. Opening uses the normal document view when the referenced customer loads from a
 * store, otherwise the comparison import view fed with the contract's XML. Issuing collects every
 * remote contract in the current selection, issues them together through a Contract_context, then
 * opens a single result or lists several in a dialog.
 */
package net.evvemex.ima.gui.node;

import fad.app.error.Error_support;
import fad.app.impl.dialog.Message_dialog;
import fad.collection.Insertion_order_set;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.Managed_document_ui_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;

import ima.controller.Contract;
import ima.controller.Contract_context;
import ima.controller.Remote_contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import galteza.text.Strings;

import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.IMA_show_view_action;

public class Remote_contract_ui_node extends Insurance_base_ui_node {
    public Remote_contract_ui_node(Data_model_base.AbstractRecord protectedRecord) {
        super(protectedRecord);
    }

    public Remote_contract_ui_node(Managed_document document) {
        super(document);
    }

    private static final String ACTION_NEW_OUTGOING = "cmd_new_outgoing";

    @Override
    protected SortedSet<Swing_action> create_actions() {
        // The set keeps insertion order, so the menu lists actions in the order added here. With
        // no domain object it stays empty.
        final SortedSet<Swing_action> actions = new Insertion_order_set<>();
        if (domain_object() == null) return actions;

        actions.add(new Action_handler("cmd_open", "Öffnen"));
        // New outgoing is offered when there are no processing nodes or exactly one.
        if (getProcessingNodes() == null || getProcessingNodes().size() == 1) {
            actions.add(new LocalDocumentHandler(ACTION_NEW_OUTGOING));
        }

        // Issuing is enabled only when the remote contract neither is a contract itself nor
        // already has one.
        actions.add(new Contract_issue_action(!domain_object().is_vertrag()
                && !domain_object().has_vertrag()));

        // Fixture documents get neither delete nor remove.
        if(!domain_object().id().is_fixture()) {
            actions.add(new Managed_document_ui_node.Delete_action());
            actions.add(new Managed_document_ui_node.Remove_action());
        }

        return actions;
    }

    @Override
    public Remote_contract domain_object() {
        return (Remote_contract) super.domain_object();
    }

    private class Action_handler extends Swing_action {
        public Action_handler(String action_command) {
            setActionCommand(action_command);
        }
        public Action_handler(String command, String name) {
            setActionCommand(command);
            setName(name);
        }

        @Override
        protected boolean doExecute() throws Throwable {
            switch (getActionCommand()) {
                case "cmd_open":
                    // The own-document path runs when no id is given or the id is this contract's.
                    // A different id, like any other command, leaves the switch and goes to the
                    // base handler.
                    final String id_param = getParameter("id", "").toString();
                    if (id_param.isEmpty() || id_param.equals(domain_object().id().absolute_id())) {
                        // The customer id comes from the Kunde reference. A failed load leaves
                        // customer null, which routes to the import view just as a missing id
                        // does.
                        final String customer_id = Strings.nullToEmpty(domain_object().xpath_text("/*/References/Reference[@relation='Kunde']/@id"));
                        Managed_document customer = null;
                        if (!customer_id.isEmpty()) {
                            try {
                                customer = Managed_document.load(customer_id);
                            } catch (Throwable t) {
                                // no customer: no file
                            }
                        }

                        // Only a loaded customer with a persistent store leads to the regular
                        // Open_action on this contract's absolute id, with the caller's parameters
                        // passed along.
                        if (customer != null && customer.persistent_store() != null) {
                            Open_action ac = new Open_action();
                            ac.putParameters(getParameters());
                            ac.putParameter("id", domain_object().id().absolute_id());
                            return ac.execute();
                        } else {
                            return open_share_link_import(getParameters());
                        }
                    }

            }

            return super.doExecute();
        }
    }

    /**
     * Opens the "comparison_import" view as a deeplink response carrying the contract's root XML
     * element. An error is reported and yields false instead of propagating.
     */
    private boolean open_share_link_import(Map<Object, Object> parameters) {
        IMA_show_view_action saa = new IMA_show_view_action();
        saa.putParameters(parameters);
        saa.putParameter("id", "comparison_import");
        saa.putParameter("is_deeplink_response", "true");
        saa.putParameter("xml_param", domain_object().xml_root_element());

        try {
            saa.execute();
            return true;
        } catch (Throwable e) {
            Error_support.report(e);
        }

        return false;
    }

    protected static class Contract_issue_action extends UI_node_action_base {
        public Contract_issue_action() {
            this(UI_node_context.global_ui_node_context());
        }
        /**
         * Enabled state is set after the context constructor has run, overriding whatever state
         * that constructor leaves.
         */
        public Contract_issue_action(boolean isEnabled) {
            this(UI_node_context.global_ui_node_context());
            setEnabled(isEnabled);
        }
        public Contract_issue_action(UI_node_context context) {
            super(context);
            setActionCommand("cmd_issue_contracts");
            setName("Vertrag erstellen");
        }

        @Override
        protected UI_node_action_base create_ui_node_action(UI_node_context context) {
            // A copy for another context gets command and name again from the context constructor.
            return new Contract_issue_action(context);
        }
        @Override
        protected boolean doExecute() throws Throwable {
            setProgressDescription("Verträge werden erstellt");

            // Each node in the current selection must be a Remote_contract_ui_node for the cast
            // below. An empty selection returns false before anything is issued.
            Iterator<?> contracts = ui_node_context().current_node_iterator();
            if (!contracts.hasNext()) return false;

            ArrayList<Remote_contract> pending_contracts = new ArrayList<>();
            while (contracts.hasNext()) {
                pending_contracts.add(((Remote_contract_ui_node) contracts.next()).domain_object());
            }

            // All pending contracts are issued in one call. An empty result shows the error
            // dialog, with plural text when more than one was pending, and the method then ends
            // with false.
            Contract_context contract_context = new Contract_context(null);
            ArrayList<Contract> issued_contracts = contract_context.issue(pending_contracts);
            if (issued_contracts.isEmpty()) {
                Message_dialog dialog = new Message_dialog(parent_app_window());
                String message = (pending_contracts.size() > 1) ? "Beim Anlegen der Verträge ist ein Fehler aufgetreten." : "Beim Anlegen des Vertrags ist ein Fehler aufgetreten.";
                message = message + "\n Kontaktieren Sie den technischen Support.";
                dialog.setMessage(message);
                dialog.show();
            }
            // A single issued contract is opened through the dispatcher only if it yields a UI
            // document, but true is returned either way. Two or more reach the success dialog.
            if (issued_contracts.size() == 1) {
                Map params = new HashMap<>();
                Contract contract = issued_contracts.getFirst();
                if (contract.create_ui_document() != null) {
                    params.put("id", contract.id().absolute_id());
                    Action_dispatcher.getInstance().execute("cmd_open", params, getSource());
                }
                return true;
            }
            if (!issued_contracts.isEmpty()) {
                show_success_dialog(issued_contracts);
                return true;
            }
            return false;
        }

        private void show_success_dialog(ArrayList<Contract> contracts) {
            String title = contracts.size() > 1 ? "Verträge erfolgreich erstellt" : "Vertrag erfolgreich erstellt";
            // Each line holds the contract description, " - Produkt: " and its product's
            // description, followed by a closing hint on where contracts are found.
            String message = "Folgende Verträge wurden erstellt:\n";
            for (Contract contract : contracts) {
                message += contract.description();
                message += " - Produkt: ";
                message += contract.product().description();
                message += "\n";
            }
            message += "Verträge sind im Hauptmenü oder in der Kundenakte unter dem Reiter 'Verträge' zu finden.";

            Message_dialog dialog = new Message_dialog(title, parent_app_window(), message);
            dialog.show();
        }
    }

}
