package net.evvemex.ima.gui.action;

/**
 * Files the attachments of an INEX mail with a damage and its customer ("cmd_assign_inex_mail_attachments_to_damage"; the target id in the parameter "damage_id").
 */
public class Assign_inex_mail_attachments_to_damage_action extends Assign_inex_mail_attachments_action_base {

    public Assign_inex_mail_attachments_to_damage_action() {
        super("cmd_assign_inex_mail_attachments_to_damage", "damage_id");
    }
}
