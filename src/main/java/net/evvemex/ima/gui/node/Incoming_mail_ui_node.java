/*
 * Node for an incoming mail. create_actions adds one Incoming_mail_handler per mail command to the
 * inherited actions. is_valid_popup_action enables them from the mail's read and archive flags.
 * Each handler, when run, applies its command to every node the context currently holds.
 */
package net.evvemex.ima.gui.node;

import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_base;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;

import ima.controller.Mail_incoming;

import java.util.Iterator;
import java.util.SortedSet;

/**
 * Node of an incoming mail: besides the document actions it answers the mail and marks the
 * selected mails read, unread, archived or not archived.
 */
public class Incoming_mail_ui_node extends IMA_ui_node {

    /**
     * Commands that both is_valid_popup_action and the handler's doExecute switch on, so all five
     * must be known to each.
     */
    static final String ANSWER = "cmd_answer";
    static final String FLAG_READ = "cmd_flag_read";
    static final String FLAG_UNREAD = "cmd_flag_unread";
    static final String FLAG_ARCHIVE = "cmd_flag_archive";
    static final String FLAG_UNARCHIVE = "cmd_flag_unarchive";

    public Incoming_mail_ui_node(Data_model_base.AbstractRecord record) {
        super(record);
    }

    public Incoming_mail_ui_node(Mail_incoming mail) {
        super(mail);
    }

    @Override
    public Mail_incoming domain_object() {
        return (Mail_incoming) super.domain_object();
    }

    @Override
    protected SortedSet<Swing_action> create_actions() {
        SortedSet<Swing_action> actions = super.create_actions();
        // Without a mail there is nothing to answer or flag, so only the inherited actions are
        // offered.
        if (domain_object() == null) {
            return actions;
        }
        actions.add(new Incoming_mail_handler(ANSWER, "Antworten"));
        actions.add(new Incoming_mail_handler(FLAG_READ, "Als gelesen markieren"));
        actions.add(new Incoming_mail_handler(FLAG_UNREAD, "Als ungelesen markieren"));
        actions.add(new Incoming_mail_handler(FLAG_ARCHIVE, "Archivieren"));
        actions.add(new Incoming_mail_handler(FLAG_UNARCHIVE, "Aus dem Archiv nehmen"));
        return actions;
    }

    /**
     * Only what changes the mail is offered: read mails can be marked unread and the other way
     * round, and the archive action follows the archive state. Answering is for one mail at a time.
     */
    @Override
    protected boolean is_valid_popup_action(Swing_action_base action) {
        Mail_incoming mail = domain_object();
        switch (action.getActionCommand()) {
            case ANSWER:
                // With no processing nodes set, the node counts as a single selection and
                // answering stays allowed. Two or more selected nodes disable it.
                return getProcessingNodes() == null || getProcessingNodes().size() == 1;
            case FLAG_READ:
                // The flags of this node's mail decide for the whole selection, although the
                // handler changes every selected mail.
                return !mail.isRead();
            case FLAG_UNREAD:
                return mail.isRead();
            case FLAG_ARCHIVE:
                return !mail.isArchive();
            case FLAG_UNARCHIVE:
                return mail.isArchive();
            default:
                return super.is_valid_popup_action(action);
        }
    }

    /**
     * Inner class, so isEnabled can ask the enclosing node which commands fit its mail.
     */
    public class Incoming_mail_handler extends UI_node_action_base {

        public Incoming_mail_handler(String command, String name) {
            this(command, name, UI_node_context.global_ui_node_context());
        }

        public Incoming_mail_handler(String command, String name, UI_node_context ui_node_context) {
            super(ui_node_context);
            setName(name);
            setActionCommand(command);
        }

        @Override
        public boolean isEnabled() {
            return Incoming_mail_ui_node.this.is_valid_popup_action(this);
        }

        @Override
        public boolean doExecute() throws Throwable {
            // Each node is cast to Incoming_mail_ui_node, so the context must hold only incoming
            // mail nodes; any other node fails with a ClassCastException.
            for (Iterator<?> nodes = ui_node_context().current_node_iterator(); nodes.hasNext();) {
                Mail_incoming mail = ((Incoming_mail_ui_node) nodes.next()).domain_object();
                switch (getActionCommand()) {
                    case ANSWER:
                        mail.answer();
                        // Returning here ends the loop after the first node, so at most one mail
                        // is answered.
                        return true;
                    case FLAG_READ:
                        mail.flagAsRead();
                        break;
                    case FLAG_UNREAD:
                        mail.flagAsUnread();
                        break;
                    case FLAG_ARCHIVE:
                        mail.setArchive("true");
                        break;
                    case FLAG_UNARCHIVE:
                        // Unarchiving stores an empty string as the archive value, not "false".
                        mail.setArchive("");
                        break;
                    default:
                        return false;
                }
            }
            return true;
        }

        @Override
        protected UI_node_action_base create_ui_node_action(UI_node_context ui_node_context) {
            // The copy keeps the command and name but is bound to the given context, which is the
            // one doExecute iterates.
            return new Incoming_mail_handler(getActionCommand(), getName(), ui_node_context);
        }
    }
}
