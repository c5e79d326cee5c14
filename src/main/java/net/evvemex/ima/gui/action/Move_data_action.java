package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task_base;

import galteza.text.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Persistent_store;
import managed_data.XQueryService;

import ixrerix.XML_element;
import ixrerix.XML_node;

/**
 * Moves the data of one customer to another ("cmd_move_data", from the dialog
 * evvemex/ima/app/move_data): every document that references the customer "src_id" references
 * "target_id" instead, in each relation, and is stored. The source customer itself is left as it
 * is.
 */
public class Move_data_action extends Swing_action_base {

    public Move_data_action() {
        setActionCommand("cmd_move_data");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Map<Object, Object> parameters = new HashMap<>(getParameters());
        String src_id = Strings.nullToEmpty((String) parameters.get("src_id"));
        String target_id = Strings.nullToEmpty((String) parameters.get("target_id"));
        if (src_id.isEmpty() || target_id.isEmpty() || src_id.equals(target_id)) {
            return false;
        }
        Task_base task = new Task_base() {
            @Override
            protected void asyncExecution() throws Throwable {
                caption("Daten werden übertragen");
                move(src_id, target_id);
            }
        };
        return Action_task_runner.run(task, this::parent_app_window);
    }

    /**
     * Returns how many documents were changed.
     */
    static int move(String src_id, String target_id) throws Exception {
        Persistent_store store = Managed_context.getDefaultContext().getDefaultPersistentStore();
        if (!(store instanceof XQueryService)) {
            return 0;
        }
        String literal = "'" + src_id.replace("'", "''") + "'";
        // only records (with an id): the database also keeps entries without one that name the customer
        String query = "for $r in collection('ima')/*[@id != ''][References/Reference/@id = " + literal + "] return $r";
        int moved = 0;
        for (XML_element element : (List<XML_element>) (List) ((XQueryService) store).queryDocuments(query)) {
            Managed_document document = Managed_document.load(element.attr_val("id"));
            document.turn_into(Managed_document.StateType.RICH);
            for (XML_node reference : document.xpath("/*/References/Reference[@id = " + literal + "]")) {
                ((XML_element) reference).attr_val("id", target_id);
            }
            document.setChanged(true);
            document.store(File_line.file_line("move data " + src_id + " -> " + target_id));
            moved++;
        }
        return moved;
    }
}
