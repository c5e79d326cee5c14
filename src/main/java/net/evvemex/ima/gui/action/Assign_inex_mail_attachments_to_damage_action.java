package net.evvemex.ima.gui.action;

import managed_data.Managed_document;

/**
 * Files the attachments of an INEX mail with a damage and its customer ("cmd_assign_inex_mail_attachments_to_damage"; the target id in the parameter "damage_id").
 */
public class Assign_inex_mail_attachments_to_damage_action extends Assign_inex_mail_attachments_action_base {

    public Assign_inex_mail_attachments_to_damage_action() {
        super("cmd_assign_inex_mail_attachments_to_damage", "damage_id");
    }

    @Override
    protected String customer_id(Managed_document target) {
        return customer_of(target);
    }

    @Override
    protected String object_id(Managed_document target) {
        return target.id().absolute_id();
    }
}
