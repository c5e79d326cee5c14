/*
 * Shows a Conflict domain object as a UI node with three resolution actions: keep the local data,
 * take the server data, or take the newest. Each Conflict_action made in create_actions is a
 * template, and create_ui_node_action copies it for a concrete UI context. Executing a copy walks
 * the selected nodes, resolves each conflict through execute and doSaveConflict, and finally
 * removes the ids of resolved conflicts from the default Managed_context. Open and delete are
 * hidden from this node's popup.
 */
package net.evvemex.ida.gui.node;

import fad.app.impl.Application;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.util.Assert;

import ima.sync.IMA_sync_log_mgr;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.gui.node.IMA_ui_node;
import net.evvemex.xml.om.types.Conflict;

public class Conflict_ui_node extends IMA_ui_node {

    public Conflict_ui_node(Data_model.Record record) {
        super(record);
    }

    public Conflict_ui_node(Data_model_base.AbstractRecord rec) {
        super(rec);
    }

    protected Conflict getConflict() {
        return domain_object();
    }

    @Override
    public Conflict domain_object() {
        return (Conflict) super.domain_object();
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
        final SortedSet<Swing_action> actions = super.create_actions();
        // These command strings must equal the constants in Conflict_action, because execute
        // selects its branch by comparing with them.
        actions.add(new Conflict_action("cmd_conflict_keep_local", "lokale Daten beibehalten"));
        actions.add(new Conflict_action("cmd_conflict_keep_remote", "Daten vom Server übernehmen"));
        actions.add(new Conflict_action("cmd_conflict_keep_newest", "Neuste Daten übernehmen"));
        return actions;
    }

    @Override
    protected boolean is_valid_popup_action(Swing_action_base action) {
        // Open and delete are suppressed; every other action is decided by the superclass.
        switch (action.getActionCommand()) {
            case "cmd_open":
            case "cmd_delete":
                return false;
        }
        return super.is_valid_popup_action(action);
    }

    public class Conflict_action extends UI_node_action_base {

        public static final String ACTION_CONFLICT_KEEP_LOCAL = "cmd_conflict_keep_local";
        public static final String ACTION_CONFLICT_KEEP_REMOTE = "cmd_conflict_keep_remote";
        public static final String ACTION_CONFLICT_KEEP_NEWEST = "cmd_conflict_keep_newest";

        public Conflict_action(String actionCommand, String name) {
            this.setName(name);
            this.setActionCommand(actionCommand);
        }

        /**
         * Used only by create_ui_node_action to bind a copy to a context.
         */
        private Conflict_action(UI_node_context ctxt) {
            super(ctxt);
        }

        @Override
        protected boolean doExecute() throws Throwable {
            boolean result;
            // Every selected node must be a Conflict_ui_node, or the cast fails.
            Iterator it = ui_node_context().current_node_iterator();
            final Set<Managed_document_id> ids = new HashSet<Managed_document_id>();
            try {
                while (it.hasNext()) {
                    Conflict_ui_node ui_node = (Conflict_ui_node) it.next();
                    Conflict conflict = ui_node.domain_object();
                    Managed_document_id id = conflict.id();
                    result = execute(ui_node.domain_object());
                    // The first conflict that is not resolved stops the loop; conflicts resolved
                    // earlier stay recorded.
                    if (result == false) {
                        return false;
                    }
                    ids.add(id);
                }
            } finally {
                // Runs on success, on early return and on exceptions. It removes exactly the ids
                // added so far, which belong to conflicts whose execute returned true.
                Managed_context ctxt = Managed_context.getDefaultContext();
                ctxt.remove(ids, File_line.file_line("conflict"));
            }
            return true;
        }

        /**
         * Each branch loads the document named by the id attribute of the remote document's root
         * element, with the conflict's transformation switched off during the read. It always
         * returns true, so failures reach the caller only as exceptions.
         */
        private boolean execute(Conflict conflict) throws Throwable {
            Managed_document mn_doc;
            boolean transform_eanbled;
            if (ACTION_CONFLICT_KEEP_LOCAL.equals(getActionCommand())) {
                transform_eanbled = conflict.isTransformationEnabled();
                conflict.transform_enabled(false);
                mn_doc = Managed_document.load(conflict.xpath_val("/Conflict/RemoteDocument/*/@id"));
                // The previous transformation setting is restored before saving.
                conflict.transform_enabled(transform_eanbled);
                doSaveConflict(mn_doc, conflict, true);
            }
            if (ACTION_CONFLICT_KEEP_REMOTE.equals(getActionCommand())) {
                transform_eanbled = conflict.isTransformationEnabled();
                conflict.transform_enabled(false);
                mn_doc = Managed_document.load(conflict.xpath_val("/Conflict/RemoteDocument/*/@id"));
                conflict.transform_enabled(transform_eanbled);
                doSaveConflict(mn_doc, conflict, false);
            }
            if (ACTION_CONFLICT_KEEP_NEWEST.equals(getActionCommand())) {
                // Both timestamps must follow this pattern to be compared.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                boolean neuste = false;
                transform_eanbled = conflict.isTransformationEnabled();
                conflict.transform_enabled(false);
                mn_doc = Managed_document.load(conflict.xpath_val("/Conflict/RemoteDocument/*/@id"));
                String str_local = mn_doc.getLastChangeString();
                String str_remote = conflict.xpath_val("/Conflict/RemoteDocument/*/@lastChange");
                try {
                    // Local data wins when its last change is equal to or later than the remote
                    // one, so equal timestamps keep the local data.
                    neuste = sdf.parse(str_local).compareTo(sdf.parse(str_remote)) >= 0;
                } catch (Exception e) {
                    // If either timestamp fails to parse, neuste stays false and the server data
                    // is taken.
                    Assert.debug(e);
                }
                conflict.transform_enabled(transform_eanbled);
                doSaveConflict(mn_doc, conflict, neuste);
            }
            return true;
        }

        public IMA_sync_log_mgr getLogManager() {
            // Assumes the running application's advisor is an IMA_app_advisor; another type fails
            // the cast.
            IMA_app_advisor ima_app = (IMA_app_advisor) Application.app_advisor();
            return ima_app.ima_sync().log_mgr();
        }

        /**
         * Keeping local data only logs an Update for the document. Taking server data stores the
         * remote document under the local id, records it in the time machine and discards the
         * local instance. Exceptions are logged and rethrown, so the caller does not count the
         * conflict as resolved.
         */
        private void doSaveConflict(Managed_document mn_doc, Conflict conflict, boolean localversion) throws Exception {
            try {
                String title = mn_doc.description();
                // The progress text is the document description plus the chosen option.
                String str_progress = title;
                if (localversion) {
                    str_progress += " - lokale Daten beibehalten";
                } else {
                    str_progress += " - Daten vom Server übernehmen";
                }
                setProgressDescription(str_progress);
                if (localversion) {
                    getLogManager().log(mn_doc.id(), File_line.file_line("doSaveConflict"), IMA_sync_log_mgr.OperationType.Update);
                } else {
                    Managed_document mnToStore = conflict.remoteDocument();
                    getLogManager().on_store_remote_xml_string(mn_doc.id());
                    mn_doc.id().persistent_store().store(mnToStore, File_line.file_line("doSaveConflict"));
                    Managed_context.store_xml_string_in_timemachine(mnToStore);
                    mn_doc.discard();
                }
            } catch (Exception e) {
                Assert.debug("error while solving conflict");
                Assert.debug(e);
                throw e;
            }
        }

        @Override
        protected UI_node_action_base create_ui_node_action(UI_node_context ui_context) {
            // The copy keeps the template's name and command but works on the given context.
            final Conflict_action copy = new Conflict_action(ui_context);
            copy.setName(getName());
            copy.setActionCommand(getActionCommand());
            return copy;
        }
    }
}
