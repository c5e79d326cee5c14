/*
 * Rewrites the unsent mails of a bulk mail from one template. doExecute finds the bulk mail,
 * settles the template id, fetches every Mail whose Bulk is this bulk mail and whose State is
 * "transient", applies the template to each and stores it, then transforms the calling UI document
 * again. It returns false, changing nothing, when there is no bulk mail or no template.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.binding.data.Predicate;

import galteza.text.Strings;

import ima.controller.Bulk_mail;
import ima.controller.Mail_outgoing;

import java.util.List;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_fetch_request;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Managed_abstract_action;

/**
 * Applies a mail template to every mail of a bulk mail that is not sent yet
 * ("cmd_apply_template_to_bulk_mail"): the template is the parameter "template_id", else the bulk
 * mail's own template. The bulk mail is the domain object, else the calling document.
 */
public class Apply_template_to_bulk_mail_action extends Managed_abstract_action {

    public Apply_template_to_bulk_mail_action() {
        super("cmd_apply_template_to_bulk_mail");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Optional<Managed_document> target = domain_object();
        Optional<Managed_ui_document> parent = parent_ui_document();
        // The calling document is used only when the action has no domain object.
        if (!target.isPresent() && parent.isPresent()) {
            target = Optional.of(parent.get().getMNDocument());
        }
        if (!target.isPresent() || !(target.get() instanceof Bulk_mail)) {
            return false;
        }
        Bulk_mail bulk = (Bulk_mail) target.get();
        String template_id = Strings.nullToEmpty((String) getParameter("template_id"));
        if (template_id.isEmpty()) {
            template_id = Strings.nullToEmpty(bulk.xpath_val("/*/Template"));
        } else {
            // A template given as a parameter is also set on the bulk mail, so a later run without
            // the parameter finds it there.
            bulk.set_value("/*/Template", template_id);
        }
        if (template_id.isEmpty()) {
            return false;
        }

        Managed_fetch_request request = new Managed_fetch_request.ManagedDocumentFetchRequest<>("Mail");
        request.add(new Predicate("Bulk", "eq", bulk.id().absolute_id()));
        // Only mails still in state "transient" match, so mails already sent keep their content.
        request.add(new Predicate("State", "eq", "transient"));
        for (Managed_document document : (List<Managed_document>) request.execute()) {
            if (!(document instanceof Mail_outgoing)) {
                continue;
            }
            Mail_outgoing mail = (Mail_outgoing) document;
            mail.turn_into(Managed_document.StateType.RICH);
            mail.set_value("/Mail/Template", template_id);
            // use_template runs after /Mail/Template is set, so it applies the new id; setChanged
            // then marks the mail for the store call.
            mail.use_template();
            mail.setChanged();
            mail.store(File_line.file_line("apply template to bulk mail"));
        }
        if (parent.isPresent()) {
            parent.get().transform(true);
        }
        return true;
    }
}
