package net.evvemex.ima.gui.action;

import galteza.text.Strings;

import ima.controller.Inex_mail_incoming;

import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;
import net.evvemex.ima.util.Inex_assign_helper;
import net.evvemex.ima.util.Inex_assign_exception;

/**
 * Files the attachments (archive documents) of an incoming INEX mail with a document, without
 * assigning the mail itself: each attachment gets the customer and the object named by the
 * subclass, by default the target's customer and the target. The mail is the parameter
 * "document" (its id), else the domain object; the target is the id in the parameter the
 * subclass names.
 */
abstract class Assign_inex_mail_attachments_action_base extends Managed_abstract_action {

    private final String target_parameter;

    Assign_inex_mail_attachments_action_base(String action_command, String target_parameter) {
        super(action_command);
        this.target_parameter = target_parameter;
    }

    /** The customer the attachments belong to (may be empty): the target's customer. */
    protected String customer_id(Managed_document target) throws Exception {
        return customer_of(target);
    }

    /** The object the attachments are filed under (may be empty): the target itself. */
    protected String object_id(Managed_document target) {
        return target.id().absolute_id();
    }

    @Override
    protected boolean doExecute() throws Throwable {
        String mail_id = Strings.nullToEmpty((String) getParameter("document"));
        Optional<Managed_document> mail = mail_id.isEmpty() ? domain_object() : Optional.ofNullable(Managed_document.load(mail_id));
        String target_id = Strings.nullToEmpty((String) getParameter(target_parameter));
        if (!mail.isPresent() || !(mail.get() instanceof Inex_mail_incoming)) {
            return false;
        }
        if (target_id.isEmpty()) {
            throw new Inex_assign_exception("Kein Dokument zum Zuordnen gewählt.");
        }
        Managed_document target = Managed_document.load(target_id);
        if (target == null) {
            throw new Inex_assign_exception("Das Dokument konnte nicht geladen werden.");
        }
        Inex_assign_helper.assign_documents((Inex_mail_incoming) mail.get(), customer_id(target), object_id(target),
                                            messageSourceHelper());
        Optional<Managed_ui_document> parent = parent_ui_document();
        if (parent.isPresent()) {
            parent.get().transform(true);
        }
        return true;
    }

    static String customer_of(Managed_document target) {
        if (target instanceof ima.controller.Customer_supplier) {
            return ((ima.controller.Customer_supplier) target).customer()
                    .map(customer -> customer.id().absolute_id()).orElse("");
        }
        return "";
    }
}
