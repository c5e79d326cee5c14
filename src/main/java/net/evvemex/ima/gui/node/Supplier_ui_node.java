/*
 * Adds a merge action to a supplier node that passes the whole selection to Merge_action under the
 * type tag "supplier". The popup shows it only for two to five selected nodes with at most one
 * fixture among them.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;

import ima.controller.Supplier;

import java.util.List;
import java.util.SortedSet;

import net.evvemex.ima.gui.action.Merge_action;

public class Supplier_ui_node extends IMA_ui_node {
    public Supplier_ui_node(Data_model_base.AbstractRecord protectedRecord) {
        super(protectedRecord);
    }
    public Supplier_ui_node(Supplier document) {
        super(document);
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
        final SortedSet<Swing_action> actions = super.create_actions();
        actions.add(new ActionHandler("cmd_merge"));
        return actions;
    }

    @Override
    public Supplier domain_object() {
        return (Supplier) super.domain_object();
    }

    private class ActionHandler extends Swing_action implements Swing_progress_event_listener {
        /**
         * Never reset, so the handler starts a merge on its first call only, and later calls
         * return false.
         */
        int object_count = 0;

        public ActionHandler(String action_command) {
            setActionCommand(action_command);
            if (action_command.equals("cmd_merge")) setName("Anbieter zusammenführen");
        }

        @Override
        protected boolean doExecute() throws Throwable {
            if (getActionCommand().equals("cmd_merge")) {
                if (++object_count == 1) {
                    // All processing domain objects go to the merge together, not just this node's
                    // supplier.
                    Merge_action.start_merge_docs(getParameters(),
                            (List) getProcessingDomainObjects(), "supplier");
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected boolean is_valid_popup_action(Swing_action_base action) {
        // Any other popup action falls back to the base check.
        if (action.getActionCommand().equals("cmd_merge")) {
            return merge_suppliers_enabled();
        }
        return super.is_valid_popup_action(action);
    }

    @Override
    protected List<Supplier_ui_node> getProcessingNodes() {
        return (List<net.evvemex.ima.gui.node.Supplier_ui_node>) super.getProcessingNodes();
    }

    private boolean merge_suppliers_enabled() {
        List<Supplier_ui_node> supplier_ui_nodes = getProcessingNodes();
        if (supplier_ui_nodes.size() < 2 || supplier_ui_nodes.size() > 5) {
            return false;
        }

        // Example: four suppliers with one fixture enable the merge, while two fixtures or a
        // single selected node disable it.
        return supplier_ui_nodes.stream().filter(product -> product.domain_object().id().is_fixture()).count() <= 1;
    }
}
