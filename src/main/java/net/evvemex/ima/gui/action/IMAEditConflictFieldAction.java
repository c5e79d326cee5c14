/*
 * Switches one field of a conflict document between the local document's value and the remote
 * value, and has a debug path that builds a conflict document from an existing document. doExecute
 * reads the "path" parameter and takes the Conflict model from the view that triggered the action.
 * It loads the local document whose id the conflict stores, then either writes the remote value
 * into it and records the field under EditedFields, or restores the recorded oldValue and deletes
 * that record. Either way the conflict is marked changed and the view is transformed again. Any
 * exception goes to Assert.debug and the action reports failure.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action_base;
import fad.util.Assert;

import fusion.lang.Strings;

import java.awt.Component;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.xml.om.types.Conflict;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * Trigger auf Editor-Feld zur Bearbeitung eines Kollisionsfeldes
 */
public class IMAEditConflictFieldAction
extends Swing_action_base {

    public IMAEditConflictFieldAction() {
        setActionCommand("cmd_edit_conflict_field");
    }

    @Override protected boolean doExecute() {
        try {
            // With debug parameter "make-conflict" the action only builds a conflict document for
            // the document named by "id" and edits no field.
            if("make-conflict".equals(getParameter("debug"))) {
                createConflict(Strings.nullToEmpty(getParameter("id")));
                return true;
            }

            String path = Strings.nullToEmpty(getParameter("path"));

            Managed_ui_document view = getView();

            // The cast expects the view's model to be a Conflict; a null view (non-Component
            // source) or another model type throws, and the catch returns false.
            Conflict conflict = (Conflict) view.model_document();

            Managed_document managed_document =
                Managed_document.load(conflict.xpath_val("/Conflict/LocalDocument/@id"));

            // Single quotes in the path are doubled so that it fits inside the quoted XPath
            // literal; for example, path "/a[@n='x']" becomes "/a[@n=''x'']".
            XML_element edited_field =
                conflict.xpath_elem(
                    String.format(
                        "/Conflict/EditedFields/Field[@path = '%s']",
                        path.replace("'", "''")));

            // A missing record means the field still holds the local value, so it is switched to
            // the remote value.
            if(edited_field == null) {
                // The remote copy sits under RemoteDocument, so prefixing the same path addresses
                // the matching node, for example "/Conflict/RemoteDocument/Note/Name".
                String remoteValue =
                    conflict.xpath_val("/Conflict/RemoteDocument" + path);

                // Read before overwriting so that it can be saved as oldValue and restored on the
                // next call.
                String localValue =
                    managed_document.xpath_val(path);

                managed_document.xpath_node(path).setText(remoteValue);

                // The transform runs before the value is read back, so the comparison below sees
                // the field as it is after transformation.
                managed_document.transform_flag(true);
                managed_document.transform();

                XML_element xml_element =
                    conflict.xpath_elem("/Conflict/EditedFields");

                if(xml_element == null) {
                    xml_element =
                        conflict.xml_root_element()
                        .append_element("EditedFields");
                }

                // If the remote value survives the transform, the local value is kept as oldValue
                // for undo; otherwise the field is recorded as readonly with no oldValue.
                if(remoteValue.equals(managed_document.xpath_val(path))) {
                    XML_element field = xml_element.append_element("Field");
                    field.attr_val("path", path);
                    field.attr_val("oldValue", localValue);
                }
                else {
                    XML_element field = xml_element.append_element("Field");
                    field.attr_val("path", path);
                    field.attr_val("readonly", "true");
                }
            }
            else {
                // A record already exists, so the field reverts to the saved local value and the
                // record is removed; the next call switches to remote again.
                String oldValue = edited_field.attr_val("oldValue");

                managed_document.xpath_node(path).setText(oldValue);

                managed_document.transform_flag(true);
                managed_document.transform();

                conflict.xpath_elem("/Conflict/EditedFields")
                .remove_child(edited_field);
            }

            conflict.setChanged();

            view.transform();

            return true;
        }
        catch(Exception e) {
            Assert.debug(e);
            return false;
        }
    }

    private Managed_ui_document getView() {
        Object source = getSource();

        if(source instanceof Component) {
            return Managed_app_view.findUiDocument(((Component) source));
        }

        return null;
    }

    /**
     * Loads the document, turns it into RICH state and creates a conflict document from its
     * configuration. Any LocalDocument, RemoteDocument and References elements from the template
     * are replaced by new ones that all carry this document's id.
     */
    private static void createConflict(String document_id) throws Exception {
        Managed_document document = Managed_document.load(document_id);

        document.turn_into(Managed_document.StateType.RICH);

        Managed_document conflict_document =
            Managed_document.create("evvemex/ima/conflict/1.1/config.xml");

        conflict_document.transform();

        XML_element root = conflict_document.xml_root_element();

        root.attr_val("description", "Konflikt: " + document.description());

        {
            XML_element old_local = root.xpath_elem("LocalDocument");

            if(old_local != null) {
                root.remove_child(old_local);
            }
        }

        {
            XML_element old_remote = root.xpath_elem("RemoteDocument");

            if(old_remote != null) {
                root.remove_child(old_remote);
            }
        }

        {
            XML_element old_references = root.xpath_elem("References");

            if(old_references != null) {
                root.remove_child(old_references);
            }
        }

        XML_element local_element = root.append_element("LocalDocument");
        XML_element remote_element = root.append_element("RemoteDocument");
        XML_element references_element = root.append_element("References");

        local_element.attr_val("id", document.getId());
        remote_element.attr_val("id", document.getId());

        // The document's current XML is parsed and its root appended under RemoteDocument, which
        // doExecute reads through "/Conflict/RemoteDocument" + path.
        remote_element.append_child(
            Xml
            .load(document.toXml(), Xml.DocumentType.JAXP_TREE)
            .getRootElement());

        root.append_child(references_element);

        XML_element reference_element = references_element.append_element("Reference");

        reference_element.attr_val("relation", "LocalDocument");
        reference_element.attr_val("id", document.getId());

        // Both flags are set to FALSE before the conflict document is marked changed and stored.
        conflict_document.putProperty("__ida_log_enabled__", Boolean.FALSE);
        conflict_document.putProperty("__ida_lwa_enabled__", Boolean.FALSE);

        conflict_document.setChanged();
        conflict_document.store(File_line.file_line("createConflict"));
    }
}
