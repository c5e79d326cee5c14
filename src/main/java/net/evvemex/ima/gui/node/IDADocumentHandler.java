package net.evvemex.ima.gui.node;

import fad.swingXt.node.UI_node_action_base;
import fad.swingXt.node.UI_node_context;

import managed_data.Managed_document;

import net.evvemex.ida.gui.action.Open_action;

/**
 * An action of a document node that works on each node of its context in turn
 * (IMA_ui_node.LocalDocumentHandler). After the handler's own step, execute does the document
 * step of the command for one node: "cmd_open" opens the node's document with the handler's
 * parameters (or the document their "id" names); other commands have no document step.
 */
public abstract class IDADocumentHandler extends UI_node_action_base {

    public static final String OPEN = "cmd_open";

    public IDADocumentHandler(final String action_command, final UI_node_context ui_node_context) {
        super(ui_node_context);
        setActionCommand(action_command);
    }

    protected void execute(final IMA_ui_node node) throws Throwable {
        if (!OPEN.equals(getActionCommand()) || node.domain_object() == null) {
            return;
        }
        Managed_document document = node.domain_object();
        Open_action open_action = new Open_action();
        open_action.putParameters(getParameters());
        // a command that names its document (an entry of the history) opens that one
        if (getParameter("id") == null) {
            open_action.putParameter("id", document.id().absolute_id());
            open_action.putParameter("config", document.configuration().getConfigFileName());
        }
        open_action.execute();
    }
}
