package net.evvemex.ima.gui.action;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import net.evvemex.ida.gui.action.Managed_abstract_action;

/**
 * Creates a customer again whose document is gone while other documents still name it
 * ("cmd_recreate_customer", parameter "id": the id those documents reference). The new document
 * gets that id and the configuration the id names, is stored and opened. An existing customer is
 * only opened.
 */
public class Recreate_customer_action extends Managed_abstract_action {

    public Recreate_customer_action() {
        super("cmd_recreate_customer");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        String customer_id = Strings.nullToEmpty(String.valueOf(getParameter("id")));
        if (customer_id.isEmpty() || "null".equals(customer_id)) {
            return false;
        }
        Managed_document customer = Managed_document.existingDocument(customer_id);
        if (customer == null) {
            Managed_document_id id = Managed_document_id.get(customer_id);
            Managed_configuration configuration = id.configuration();
            customer = configuration.create(id);
            customer.turn_into(Managed_document.StateType.RICH);
            customer.transform(true);
            customer.setChanged(true);
            customer.store(File_line.file_line("recreate customer"));
        }
        show_document(customer);
        return true;
    }
}
