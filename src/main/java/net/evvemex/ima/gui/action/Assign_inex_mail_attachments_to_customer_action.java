package net.evvemex.ima.gui.action;

import managed_data.Managed_document;

/**
 * Files the attachments of an INEX mail with a customer ("cmd_assign_inex_mail_attachments_to_customer"; the target id in the parameter "customer_id").
 */
public class Assign_inex_mail_attachments_to_customer_action extends Assign_inex_mail_attachments_action_base {

    public Assign_inex_mail_attachments_to_customer_action() {
        super("cmd_assign_inex_mail_attachments_to_customer", "customer_id");
    }

    @Override
    protected String customer_id(Managed_document target) {
        return target.id().absolute_id();
    }

    @Override
    protected String object_id(Managed_document target) {
        return null;
    }
}
