/*
 * Gives a remote note node an open action, plus delete and remove for non-fixture notes, with no
 * inherited actions. Opening uses the regular document view when the note's Kunde reference
 * resolves to a customer held in a persistent store. Otherwise it shows the comparison import view
 * as a deeplink response built from the note's XML.
 */
package net.evvemex.ima.gui.node;

import fad.app.error.Error_support;
import fad.collection.Insertion_order_set;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.Managed_document_ui_node;

import ima.controller.Remote_note;

import java.util.Map;
import java.util.SortedSet;

import galteza.text.Strings;

import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.IMA_show_view_action;

public class Remote_note_ui_node extends Insurance_base_ui_node {
    public Remote_note_ui_node(Data_model_base.AbstractRecord protectedRecord) {
        super(protectedRecord);
    }

    public Remote_note_ui_node(Managed_document document) {
        super(document);
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
        // Insertion order fixes the menu order, and a node without a domain object gets no
        // actions.
        final SortedSet<Swing_action> actions = new Insertion_order_set<>();
        if (domain_object() == null) return actions;

        actions.add(new Action_handler("cmd_open", "Öffnen"));
        if(!domain_object().id().is_fixture()) {
            actions.add(new Managed_document_ui_node.Delete_action());
            actions.add(new Managed_document_ui_node.Remove_action());
        }
        return actions;
    }

    @Override
    public Remote_note domain_object() {
        return (Remote_note) super.domain_object();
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
                    // Only an empty id or this note's own id takes the custom path; other ids and
                    // other commands go to the base doExecute.
                    final String id_param = getParameter("id", "").toString();
                    if (id_param.isEmpty() || id_param.equals(domain_object().id().absolute_id())) {
                        final String customer_id = Strings.nullToEmpty(domain_object().xpath_text("/*/References/Reference[@relation='Kunde']/@id"));
                        Managed_document customer = null;
                        if (!customer_id.isEmpty()) {
                            try {
                                // A load failure counts as no customer, so the note opens in the
                                // import view instead.
                                customer = Managed_document.load(customer_id);
                            } catch (Throwable t) {
                                // no customer: no file
                            }
                        }

                        // The regular open keeps the caller's parameters and sets id to the note's
                        // absolute id.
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
     * Errors from the import view are reported through Error_support and turn into false; success
     * returns true.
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

}
