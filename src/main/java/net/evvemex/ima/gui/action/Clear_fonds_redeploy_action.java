package net.evvemex.ima.gui.action;

import ima.controller.Fonds_redeployment;

import java.util.Optional;

import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;

/**
 * Discards the pending fund redeployment ("cmd_clear_fonds_redeploy"): its file is deleted, and
 * the calling view shows the empty redeployment again.
 */
public class Clear_fonds_redeploy_action extends Managed_abstract_action {

    public Clear_fonds_redeploy_action() {
        super("cmd_clear_fonds_redeploy");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Fonds_redeployment.instance().clear();
        Fonds_redeployment.instance().render();
        Optional<Managed_ui_document> parent = parent_ui_document();
        if (parent.isPresent()) {
            parent.get().transform(true);
        }
        return true;
    }
}
