package net.evvemex.ima.gui.action;

/**
 * Files the attachments of an INEX mail with a contract and its customer ("cmd_assign_inex_mail_attachments_to_contract"; the target id in the parameter "contract_id").
 */
public class Assign_inex_mail_attachments_to_contract_action extends Assign_inex_mail_attachments_action_base {

    public Assign_inex_mail_attachments_to_contract_action() {
        super("cmd_assign_inex_mail_attachments_to_contract", "contract_id");
    }
}
