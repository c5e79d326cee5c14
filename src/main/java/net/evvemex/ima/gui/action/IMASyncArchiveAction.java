/*
 * Starts archive synchronization: passes "document_id" as the task's "id", forwards
 * "refresh_not_found", and shows the sync progress dialog.
 */
package net.evvemex.ima.gui.action;

import fad.swingXt.action.Swing_action;

import net.evvemex.ima.task.ImaSyncArchiveTask;

public
class IMASyncArchiveAction
extends Swing_action {

    public IMASyncArchiveAction() {
        setActionCommand("cmd_sync_archive");
    }

    @Override protected boolean doExecute() {

        ImaSyncArchiveTask task = ImaSyncArchiveTask.archive_task();

        task.getParameters().put("id", getParameter("document_id"));
        task.getParameters().put("refresh_not_found", getParameter("refresh_not_found"));

        create_sync_progress_dialog(task, true).showPage();

        return true;
    }
}
