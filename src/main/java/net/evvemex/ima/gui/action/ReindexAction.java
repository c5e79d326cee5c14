/*
 * Rebuilds the XML database's indexes in a background task. The action wraps the work in a
 * Task_base that Action_task_runner runs with the parent window. The task reindexes from the root
 * collection through the database's IndexQueryService, then asks the app advisor for its counters.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action_base;
import fad.swingXt.task.Task_base;
import fad.xml.db.IDADatabase;

import net.evvemex.ima.IMA_app_advisor;

import org.exist.xmldb.IndexQueryService;
import org.xmldb.api.base.Collection;

/**
 * Rebuilds the indexes of the XML database ("cmd_reindex"): the database reindexes all its
 * collections from the root, with the index configuration stored in it.
 */
public class ReindexAction extends Swing_action_base {

    private final IMA_app_advisor app_advisor;

    public ReindexAction(IMA_app_advisor app_advisor) {
        this.app_advisor = app_advisor;
        setActionCommand("cmd_reindex");
    }

    @Override
    protected boolean doExecute() throws Throwable {
        Task_base task = new Task_base("__reindex_task__") {
            @Override
            protected void asyncExecution() throws Throwable {
                caption("Datenbank wird neu indiziert");
                Collection root = IDADatabase.instance().getPersistentStore().asXMLDB().root_collection();
                IndexQueryService service = (IndexQueryService) root.getService("IndexQueryService", "1.0");
                service.reindexCollection();
                // The counters are read only after reindexing has finished. A failure in
                // reindexCollection ends the task before they are read.
                app_advisor.get_counters();
            }
        };
        return Action_task_runner.run(task, this::parent_app_window);
    }
}
