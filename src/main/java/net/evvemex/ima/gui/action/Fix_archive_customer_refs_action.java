/*
 * Runs the correction as a progress-dialog task. The task queries the default persistent store
 * with XQuery for the source customer's documents that reference an object. Each document whose
 * object names a different, non-empty customer gets that customer reference and is stored with a
 * log line.
 */
package net.evvemex.ima.gui.action;

import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task_base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Persistent_store;
import managed_data.XMLDB_persistent_store;
import managed_data.XQueryService;

import ixrerix.XML_element;

/**
 * Corrects the customer reference of documents referencing the customer {@code src_id} and an object:
 * if the object references a different customer, the document gets that customer reference.
 */
public class Fix_archive_customer_refs_action extends Swing_action_base {
  private final static XMLDB_persistent_store db = (XMLDB_persistent_store) Managed_context.getDefaultContext().getDefaultPersistentStore();
  /**
   * Filled from the action parameters in doExecute so the anonymous task can read src_id; entries
   * are added but never removed across executions.
   */
  private final Map<Object, Object> action_params = new HashMap<>();

  public Fix_archive_customer_refs_action() {
    setActionCommand("cmd_fix_archive_customer_references");
  }

  @Override
  protected boolean doExecute() throws Throwable {
    action_params.putAll(getParameters());
    Task_base task = new Task_base() {
      @Override
      protected void asyncExecution() throws Throwable {
        caption("Daten werden übertragen");
        start_progress();

        // A missing src_id fails here with a NullPointerException before any query runs.
        final String src_id = action_params.get("src_id").toString();

        Persistent_store service = Managed_context.getDefaultContext().getDefaultPersistentStore();

        // hole alle Dokumente des Kunden, die ein Objekt referenzieren (Hochkommas im XQuery-String verdoppelt)
        final String query = "for $r in collection('ima/Document')/Document[References/Reference[@relation = 'Kunde']/@id = '"
            + src_id.replace("'", "''") + "'][References/Reference[@relation = 'Objekt']/@id != ''] return $r";

        // Only stores that support XQuery are processed; otherwise the task ends without changing
        // anything.
        if (service instanceof XQueryService) {
          for (XML_element element : (List<XML_element>) (List) ((XQueryService) service).queryDocuments(query)) {
            String doc_id = element.attr_val("id");
            Managed_document doc = Managed_document.load(doc_id);

            Managed_document objdoc = Managed_document.existingDocument(doc.xpath_text("References/Reference[@relation = 'Objekt']/@id"));
            if (objdoc == null) {
              continue;
            }

            String pk_customer_id = Strings.nullToEmpty(objdoc.xpath_text("References/Reference[@relation = 'Kunde']/@id"));

            if (pk_customer_id.isEmpty()) {
              continue;
            }
            // Example: a document referencing customer K1 whose object references K2 gets a K2
            // customer reference, logged as K1 -> K2. Objects that already point at K1, or at no
            // customer, leave the document unchanged.
            if (pk_customer_id.equals(src_id)) continue;
            doc.add_reference("Kunde", pk_customer_id);
            doc.setChanged(true);
            doc.store(File_line.file_line(String.format("Fixed customer ref in archive doc (%s) (Ref: %s -> %s)",
                doc_id, src_id, pk_customer_id)));
          }
        }
      }
    };

    new Progress_dialog(task).show();

    return true;
  }

}
