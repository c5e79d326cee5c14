/*
 * Provides the context-menu actions for a printing choice. One action opens the selected documents
 * as a PDF through a print action. The other renders the printings in a progress task, then builds
 * an outgoing mail that references each rendered revision as an attachment and opens it. A single
 * inner handler serves both actions, branching on its action command, and both read the node's
 * printing choice through domain_object().
 */
package net.evvemex.ima.gui.node;

import fad.app.impl.dialog.Message_dialog;
import fad.app.impl.dialog.Progress_dialog;
import fad.swingXt.action.Swing_action;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;
import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.util.LogUtils;

import ima.controller.Damage;
import ima.controller.Mail_outgoing;
import ima.controller.Printing_choice;

import java.util.Map;
import java.util.SortedSet;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.print.Printing;

import net.evvemex.ida.gui.action.Open_action;
import net.evvemex.ima.gui.action.IMA_printing;
import net.evvemex.ima.gui.action.Print_action;
import net.evvemex.xml.om.types.Archive_document;

public class Printing_choice_ui_node extends IMA_ui_node {
    public Printing_choice_ui_node(Data_model_base.AbstractRecord protectedRecord) {
        super(protectedRecord);
    }
    public Printing_choice_ui_node(Printing_choice document) {
        super(document);
    }

    public Damage getMNDocument() {
        return (Damage) super.getMNDocument();
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
        // The two handlers join the inherited action set, so the node keeps every action the base
        // node offers.
        final SortedSet<Swing_action> actions = super.create_actions();
        ActionHandler ah_open = new ActionHandler("cmd_open_as_pdf", "Auswahl als PDF öffnen");
        ActionHandler ah_email = new ActionHandler("cmd_create_email", "Versenden");
        actions.add(ah_open);
        actions.add(ah_email);
        return actions;
    }

    @Override
    public Printing_choice domain_object() {
        return (Printing_choice) super.domain_object();
    }

    /**
     * The command string given at construction decides which branch doExecute takes.
     */
    private class ActionHandler extends UI_node_action_base implements Swing_progress_event_listener {
        Printing_choice_ui_node ui_node;

        public ActionHandler(String action_command, String name) {
            this(UI_node_context.global_ui_node_context(), action_command, name);
        }

        public ActionHandler(Printing_choice_ui_node node, String action_command, String name) {
            this(UI_node_context.global_ui_node_context(), action_command, name);
            ui_node = node;
        }

        public ActionHandler(UI_node_context ctx, String action_command, String name) {
            super(ctx);
            setName(name);
            setActionCommand(action_command);
        }

        public ActionHandler(UI_node_context ui_node_context) {
            super(ui_node_context);
        }

        /**
         * The copy bound to another context takes over name and command, so it reaches the same
         * doExecute branch as the original.
         */
        protected UI_node_action_base create_ui_node_action(UI_node_context ui_node_ctx) {
            ActionHandler ah = new ActionHandler(ui_node_ctx);
            ah.setName(getName());
            ah.setActionCommand(getActionCommand());
            return ah;
        }

        @Override
        public boolean doExecute() throws Throwable {
            // An unknown command reports false, meaning nothing was executed.
            switch (getActionCommand()) {
                case "cmd_open_as_pdf":
                    return open_pdf(getParameters());
                case "cmd_create_email":
                    return create_email(getParameters());
                default:
                    return false;
            }
        }

        protected boolean open_pdf(Map<Object, Object> pnv_params) throws Throwable {
            ima.controller.Printing_choice choice = Printing_choice_ui_node.this.domain_object();
            // The print source names the choice's selected documents by the string form of its id,
            // e.g. an id printing as X gives "ida:X:selectedDocuments".
            String source = String.format("ida:%s:selectedDocuments", choice.id().toString());
            Print_action action = new Print_action();
            action.setAsyncExecutionEnabled(true);
            // Both entries are written into the passed map before execution, so the print action
            // gets source and target alongside any parameters already there.
            pnv_params.put("__print_source__", source);
            pnv_params.put("__domainObjectTarget__", Printing_choice_ui_node.this.domain_object());
            try {
                action.execute(pnv_params);
            } catch (Throwable e) {
                // Any failure of the print action is rethrown unchecked with the original as
                // cause.
                throw new RuntimeException(e);
            }
            return true;
        }

        private boolean create_email(Map<Object, Object> pnv_params) {
            Printing_choice printing_choice_dom = Printing_choice_ui_node.this.domain_object();
            try {
                Iterable<Printing> printInfos = printing_choice_dom.getAllPrintings();
                // The first printing serves as the root whose children become attachments. An
                // empty list makes next() throw NoSuchElementException, which lands in the catch
                // below and shows the error dialog.
                Printing root = printInfos.iterator().next();

                // The ContextId from the choice's Temp section travels under "context" to both the
                // mail transform and the open action further down.
                pnv_params.put("context", Printing_choice_ui_node.this.domain_object().xpath_val("/*/Temp/ContextId"));
                Managed_configuration mailConfig = Managed_configuration.config_by_path("evvemex/ima/mail/outgoing/1.1/config.xml");
                Mail_outgoing mail = (Mail_outgoing) mailConfig.create();
                mail.turn_into(Managed_document.StateType.RICH);
                mail.set("Type", "outgoing");
                mail.set("Subject", "Dokumente");

                Task_base t = new Task_base() {
                    @Override
                    protected void asyncExecution() throws Throwable {
                        messageSourceHelper().setText("E-Mail Anhänge werden erzeugt...");
                        progress_source_helper().start_progress();
                        // The rendering gets the printings, the choice's seal and the task's own
                        // message and progress helpers, so the dialog shows its text and progress.
                        // fireProgressEnded follows once printing returns.
                        Print_action.print(printing_choice_dom,
                                printInfos,
                                printing_choice_dom.seal(),
                                true,
                                messageSourceHelper(),
                                progress_source_helper());
                        fireProgressEnded();
                    }
                };
                t.addProgressListener(this);
                // The task runs inside a progress dialog owned by the application window, and the
                // attachment loop only starts after showPage returns.
                Progress_dialog dlg = new Progress_dialog(parent_app_window(), new Task[] {t});
                dlg.showPage();

                // generate & add attachments
                for (Printing printing : root.getChildren()) {
                    // Each child printing is cast to IMA_printing to reach its revision, whose
                    // absolute archive id becomes one "Attachment" reference on the mail.
                    Managed_document doc = ((IMA_printing) printing).getRevision();
                    String doc_id = ((Archive_document) doc).id().absolute_id();
                    mail.add_reference("Attachment", doc_id);
                }
                // transform
                mail.transform(true, pnv_params);
                // After the transform with the same parameters, the mail is marked changed,
                // assigned and stored under the "create_email" file line. It is then opened by its
                // absolute id and config file name.
                mail.setChanged();
                mail.assign();
                mail.store(File_line.file_line("create_email"));

                Open_action open_action = new Open_action();
                open_action.putParameters(pnv_params);
                open_action.putParameter("id", mail.id().absolute_id());
                open_action.putParameter("config", mailConfig.getConfigFileName());
                open_action.execute();
            } catch (Throwable e) {
                // Any failure, from reading the printing list to opening the mail, ends here: the
                // trace is printed and a dialog suggests opening the documents as PDF and
                // attaching them by hand. The method still returns true.
                e.printStackTrace();
                new Message_dialog(
                        "Fehler bei Erstellung der E-Mail",
                        "Die E-Mail konnte nicht erstellt werden.\nAlternativ können die Dokumente " +
                                "als PDF geöffnet und im Standard-Mailprogramm als Anhang gewählt werden.",
                        LogUtils.ERROR.intValue()
                ).show();
            }

            return true;
        }


    }
}
