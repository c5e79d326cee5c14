/*
 * Builds and runs the context-menu actions of a tree node that wraps a Company document.
 * create_actions chooses the entries from broker count and preferences, and is_valid_popup_action
 * filters them against the current multi-selection. Broker reassignment asks for a broker in a
 * modal table, then relates and stores each selected company, with a progress dialog when several
 * are selected. CompanyHandler dispatches its other commands by action command; the e-mail command
 * builds, stores and opens an outgoing mail with access data and may close the overlay dialog it
 * was started from.
 */
package net.evvemex.ima.gui.node;

import de.zendavio.util.Assert;

import fad.app.IApplicationWindow;
import fad.app.impl.Application;
import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.Swing;
import fad.swingXt.Swing_overlay_dialog;
import fad.swingXt.Swing_table;
import fad.swingXt.action.Action_dispatcher;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.event.Progress_event_bus;
import fad.swingXt.node.UI_node;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.LogUtils;

import ima.controller.Broker;
import ima.controller.Company;
import ima.controller.IMA_sync_preferences;
import ima.controller.Mail_outgoing;
import ima.controller.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;

import javax.swing.JComponent;

import kima.KIMA_Delete_Action;
import kima.KIMA_New_Action;
import kima.KIMA_Send_Action;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_fetch_request;
import managed_data.Managed_file_resolver;
import managed_data.Managed_ui_document;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.Merge_action;

import ixrerix.XML_element;
import ixrerix.Xml;

/**
 * Node type for companies; both constructors only hand the record or domain object to the contact
 * base node.
 */
public class Company_ui_node extends Contact_base_ui_node {

    public Company_ui_node (Data_model_base.AbstractRecord record) {
        super (record);
    }

    public Company_ui_node (Company store) {
        super (store);
    }

    /**
     * Starts from the base action set and adds company entries, some only under runtime
     * conditions; a failure while counting brokers is passed to Assert.debug so the rest of the
     * menu is still built.
     */
    @Override
    protected SortedSet <Swing_action> create_actions () {
        SortedSet <Swing_action> actions = super.create_actions ();

        try {
            // Reassignment is offered only when there is another broker to choose; with exactly
            // one broker the entry is left out.
            if (Broker.count () > 1)
                actions.add (new Assign_another_broker_action ());
        } catch (Exception ex) {
            Assert.debug (ex);
        }

        // The deeplink query entry appears only while the sync preferences are activated.
        if (IMA_sync_preferences.ima_sync_preferences ().is_activated ())
            actions.add (new CompanyHandler ("cmd_get_deeplinks", "Frage INEX"));

        actions.add (new CompanyHandler ("cmd_merge", "Firmen zusammenführen"));
        actions.add (new KIMA_New_Action (domain_object ()));

        actions.add (new KIMA_Send_Action (domain_object ()));
        actions.add (new KIMA_Delete_Action (domain_object ()));
        actions.add (new CompanyHandler ("cmd_copy_document", "Dokumentation kopieren"));
        // The e-mail entry is added only when SMTP is active and valid, because the handler stores
        // and opens a real outgoing mail.
        if (Preferences.app_preferences ().smtp_active_and_valid ()) {
            actions.add (new CompanyHandler ("cmd_create_email_kima_inex", "Zugangsdaten per INEX senden"));
        }

        return actions;
    }

    @Override
    protected boolean is_valid_popup_action (Swing_action_base action) {
        switch (action.getActionCommand ()) {
            case "cmd_merge":
                // Merge needs between two and five selected nodes: 1 or 6 nodes give false, 2 to 5
                // go on to the type check.
                if (getProcessingNodes ().size () < 2 || getProcessingNodes ().size () > 5) return false;
                // Any person node in the selection disables merge, so it only combines non-person
                // nodes.
                for (UI_node node : getProcessingNodes ())
                    if (node instanceof Person_ui_node)
                        return false;
                return true;
            case "cmd_copy_document":
                // Returns false for every selection, so this command never shows in the popup.
                return false;
            case "cmd_export":
                // Export is offered only for a single selected node.
                return getProcessingNodes ().size () == 1;
            default:
                return super.is_valid_popup_action (action);
        }
    }

    /**
     * Switches the company to RICH state, relates it to the given broker, stores it and switches
     * it back to THIN. Transformation stays disabled for the whole sequence, and finally
     * re-enables it even when turn_into or store throws. In that case the THIN step is skipped and
     * the exception reaches the caller; otherwise the result is true.
     */
    public boolean assign_another_broker (Broker to) throws Exception {
        Company store = (Company) domain_object ();
        store.transformation_chain ().transformation_enabled (false);
        try {
            store.turn_into (Managed_document.StateType.RICH);

            // add a new relation to the broker
            store.setRelatedDocument ("Betreuer", to);
            store.store (File_line.file_line ("company_assign_another_broker"));

            store.turn_into (Managed_document.StateType.THIN);
            return true;
        } finally {
            store.transformation_chain ().transformation_enabled (true);
        }
    }

    /**
     * Static action that holds the broker chosen in doExecute for the later per-node assignment.
     */
    private static class Assign_another_broker_action
            extends UI_node_action_base {

        private Optional <Broker> optional_broker;

        public Assign_another_broker_action () {
            this (UI_node_context.global_ui_node_context ());
        }

        public Assign_another_broker_action (UI_node_context context) {
            super (context);
            setActionCommand ("cmd_assign_another_broker");
            setName ("Betreuer zuordnen");
        }

        /**
         * Creates the copy bound to a given node context, keeping this command and name.
         */
        @Override
        protected Assign_another_broker_action create_ui_node_action (UI_node_context context) {
            return new Assign_another_broker_action (context);
        }

        /**
         * Builds a broker-selection view from an XML resource and shows it modally at 620 by 400.
         * Returns empty if the dialog is dismissed or no row is selected. Otherwise it returns the
         * broker behind the selected row.
         */
        private Optional <Broker> choose_broker () throws IOException {
            Managed_ui_document.Managed_processor processor =
                    new Managed_ui_document.Managed_processor ();
            JComponent component = (JComponent) processor.getObject
                    (Xml.load (Managed_file_resolver.getResolver ().getInputStream ("evvemex/ima/views/select_broker.xml"),
                            Xml.DocumentType.TINY_TREE).getRootElement ());

            // select broker in table
            if (!show_component_modal (component, source_window_ancestor ().get (), 620, 400))
                return Optional.empty ();

            List <Swing_table> tables = Swing.components_by_class (component, Swing_table.class);
            // The view must contain a table; the first one found is taken as the broker list.
            if (tables.size () == 0)
                throw new RuntimeException ("fatal error Company_ui_node.choose_broker ()");
            Swing_table table = tables.get (0);
            int selectedRow = table.getSelectedRow ();
            if (selectedRow < 0)
                return Optional.empty ();

            // The view row is mapped to a model row because sorting or filtering can reorder the
            // table; reading the model at the raw view index could return another broker.
            return Optional.ofNullable ((Broker) table.data_model ().getRecord
                    (table.convertRowIndexToModel (selectedRow)).getDomainObject ());
        }

        /**
         * Stops with false if no node is selected or no broker is chosen.
         */
        @Override
        protected boolean doExecute () throws Throwable {
            if (!ui_node_context ().current_node_iterator ().hasNext ())
                return false;
            optional_broker = choose_broker ();

            if (!optional_broker.isPresent ()) return false;
            Broker broker = optional_broker.get ();

            // A single node is updated synchronously with a progress bus that reports nothing.
            if (ui_node_context ().count () == 1)
                return assign_brokers (broker, EMPTY_PROGRESS_EVENT_BUS);

            // Several nodes are updated inside a task shown by a progress dialog; true is returned
            // after showPage, and the task's own result is not used.
            Task_base task = new Task_base () {
                @Override
                protected void asyncExecution () throws Throwable {
                    assign_brokers (broker, progress_source_helper ());
                }
            };
            IApplicationWindow window = parent_app_window ();
            new Progress_dialog (window, new Task [] { task }).showPage ();
            return true;
        }

        /**
         * Walks the context's nodes with progress from 0 to the node count, incrementing before
         * each assignment: for 3 nodes progress reaches 1, 2, then 3. The first false result stops
         * the loop. Each node is cast to Company_ui_node, so any other node type throws
         * ClassCastException. Progress end is fired in finally.
         */
        private boolean assign_brokers (Broker broker, Progress_event_bus event_source) throws Exception {
            Iterator <?> nodes = ui_node_context ().current_node_iterator ();

            event_source.start_progress (0, ui_node_context ().count ());
            try {
                while (nodes.hasNext ()) {
                    Company_ui_node node = (Company_ui_node) nodes.next ();
                    event_source.increment_progress ();

                    if (!node.assign_another_broker (broker)) return false;
                }
            } finally {
                fireProgressEnded ();
            }

            return true;
        }
    }

    /**
     * Inner, non-static action, so domain_object() refers to the enclosing company node; one class
     * serves several commands, selected by action command.
     */
    public class CompanyHandler extends UI_node_action_base {

        Damage_ui_node ui_node;
        /**
         * Counts merge executions on this instance; only the first starts the merge, over all
         * processing domain objects, and later ones return false.
         */
        int object_count = 0;


        public CompanyHandler (String cmd, String name) {
            this (UI_node_context.global_ui_node_context (), cmd, name);
        }

        public CompanyHandler (Damage_ui_node node, String cmd, String name) {
            this (UI_node_context.global_ui_node_context (), cmd, name);
            ui_node = node;
        }

        public CompanyHandler (UI_node_context context, String cmd, String name) {
            super(context);
            setName(name);
            setActionCommand(cmd);
        }

        /**
         * Used by create_ui_node_action, which copies the name and command in afterwards.
         */
        public CompanyHandler (UI_node_context context) {
            super(context);
        }

        @Override
        protected UI_node_action_base create_ui_node_action (UI_node_context context) {
            // Name and command are copied so the context-bound copy dispatches to the same branch
            // in doExecute.
            CompanyHandler newAction = new CompanyHandler (context);
            newAction.setName(getName());
            newAction.setActionCommand(getActionCommand());
            return newAction;
        }

        /**
         * Routes by action command; an unknown command returns false.
         */
        @Override
        public boolean doExecute () throws Throwable {
            if ("cmd_merge".equals(getActionCommand())) {
                object_count++;
                if (object_count == 1) {
                    Merge_action.start_merge_docs(getParameters(), getProcessingDomainObjects(), "company");
                    return true;
                }
                else
                    return false;
            }
            else if ("cmd_copy_document".equals(getActionCommand())) {
                copy_selected_note (getParameters());
                return true;
            }
            else if ("cmd_get_deeplinks".equals(getActionCommand())) {
                open_inex_deeplink (getParameters());
                return true;
            }
            else if ("cmd_create_email_kima_inex".equals (getActionCommand ())) {
                send_kima_email_inex ();
                return true;
            }
            return false;
        }

        private void send_kima_email_inex () {
            try {
                Container parent = null;
                // Finds the overlay dialog to close once the mail is open: first the explicit
                // parameter, then the window-or-overlay ancestor of the source component. Plain
                // windows leave parent null, so nothing is closed.
                Object win_or_lay_source = getParameters().get("__window_or_overlay_source__");
                // Check if there is an overlay dialog
                if (win_or_lay_source instanceof Swing_overlay_dialog)
                    parent = (Container) win_or_lay_source;
                else if (getSource () instanceof Component) {
                    Container ancestor = Swing.window_or_overlay_ancestor ((Component) getSource ());
                    if (ancestor instanceof Swing_overlay_dialog)
                        parent = ancestor;
                }

                Map <String, Object> map = (Map) getParameters ();
                // The token becomes the password line; a missing token is concatenated as the text
                // "null".
                String token = (String) map.get ("Token");

                Managed_fetch_request.ManagedDocumentFetchRequest <?> request =
                        new Managed_fetch_request.ManagedDocumentFetchRequest <> ("Document");

                request.add (new Predicate ("Source", "eq", domain_object ().id ().absolute_id ()));

                Managed_configuration config =
                        Managed_configuration.config_by_path ("evvemex/ima/mail/outgoing/1.1/config.xml");
                // A new outgoing mail is created from the mail configuration and made RICH before
                // its fields are set.
                Mail_outgoing outgoing = (Mail_outgoing) config.create ();

                outgoing.turn_into (Managed_document.StateType.RICH);
                outgoing.set ("Type", "outgoing");
                outgoing.set ("Subject", "Versicherungszeiger: Zugangsdaten zum Freischalten der App");

                Managed_document company = domain_object ();
                // The message body is assembled as text with br elements: greeting with the
                // company name, its e-mail address and the token.
                XML_element message_element =
                        outgoing.xml_root_element ().append_element ("Context_Message");
                message_element.appendText ("Sehr geehrte ");
                message_element.appendText (company.get ("Name", true) + ",");
                message_element.append_element ("br");
                message_element.appendText ("Ihre Versicherungszeiger-App kann mit folgenden Zugangsdaten freigeschaltet werden:");
                message_element.append_element ("br");
                message_element.appendText ("E-Mail: " + company.get ("E-Mail", true));
                message_element.append_element ("br");
                message_element.appendText ("Passwort: " + token);
                message_element.append_element ("br");

                // After transformation, the helper Context_Message element is removed so it is not
                // stored with the mail; removal happens only if the XPath still finds it.
                outgoing.transform (true);
                XML_element parsed_element =
                        outgoing.xpath_elem ("/Mail/Context_Message");
                if (parsed_element != null)
                    parsed_element.remove ();

                // The receiver reference is the company id; the mail is marked changed and
                // assigned before it is stored.
                outgoing.add_reference ("Receiver_to", domain_object().get("id", true).toString());
                outgoing.setChanged ();
                outgoing.assign ();

                outgoing.store (File_line.file_line ("create_email"));

                // open the new mail
                Map <Object, Object> params = new HashMap <> (map);

                // Falls back to the active application window; window entries are set only if its
                // component really is a Window.
                IApplicationWindow app_window = parent_app_window ();
                if (app_window == null)
                    app_window = Application.getActiveWindow ();
                if (app_window != null && app_window.getComponent () instanceof Window) {
                    Window win = (Window) app_window.getComponent ();
                    params.put ("__source__", win);
                    params.put ("__window_source__", win);
                }

                // The id and configuration file name tell Open_action which document to open.
                params.put ("id", outgoing.id ().absolute_id ());
                params.put ("config", config.getConfigFileName ());

                boolean success = new Open_action ().execute (params);
                // close the originating overlay dialog
                if (success && parent != null && parent.isDisplayable ()) {
                    HashMap <String, Object> close_params = new HashMap <> ();
                    close_params.put ("__source__", parent);
                    close_params.put ("__window_or_overlay_source__", parent);

                    Action_dispatcher.getInstance ().execute ("cmd_close", close_params, parent);
                }

            } catch (Throwable thr) {
                // Any failure is printed and reported in an error dialog; nothing is rethrown to
                // the caller.
                thr.printStackTrace();
                new Message_dialog ("Fehler bei Erstellung der E-Mail", "Die E-Mail konnte nicht erstellt werden.", LogUtils.ERROR.intValue ())
                    .show ();
            }
        }
    }

}
