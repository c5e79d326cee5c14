/*
 * Action that starts an IMA sync by reusing a running sync task or creating a new one, then
 * showing a progress dialog for it. A new task gets its sync mode from the optional mode field set
 * through setMode. When the action's "id" parameter is present, it is passed to the new task as
 * its document id. When a running sync task has an archive or kima child task, that task is
 * cancelled and a fresh one takes its place.
 */
package ima.sync;

import fad.swingXt.task.Task;
import fad.swingXt.task.Task_base;
import fad.syncml.protocol.SyncMLProtocol;

import fusion.lang.Assert;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.evvemex.ida.gui.action.Managed_abstract_action;

public class IMA_sync_action extends Managed_abstract_action {

	protected final IMA_sync ima_sync;
	protected Optional<SyncMLProtocol.AlertCode> mode = Optional.empty();

	// ============================================================================================

	/**
	 * Sync Action -- Starts an IMA Sync
	 */
	public IMA_sync_action(IMA_sync ima_sync) {
		super("cmd_ima_sync");
		this.ima_sync = Assert.checkNotNull(ima_sync);
		setAsyncExecutionEnabled(false);
	}

	// ============================================================================================

	protected IMA_sync_task create_task() {
		IMA_sync_task ti = new IMA_sync_task(preferredSyncMode(), ima_sync);
		String id_att_val = (String) getParameter("id");
		if (id_att_val != null)
			ti.setDocumentId(id_att_val);
		return ti;
	}

	// ============================================================================================

	@Override
	protected boolean doExecute() throws Throwable {

		IMA_sync_task sync_task = null;

		// Tasks that are not running are skipped, and the loop stops at the first running one.
		for (Task task: Task_base.running_tasks(IMA_sync_task.ID)) {
			if (!task.is_running()) {
				continue;
			}
			sync_task = (IMA_sync_task) task;
			Task key_task = sync_task.get_Child_Task();
			// A running archive or kima child task is cancelled and replaced by a new sync task
			if (key_task != null && (key_task.id().equals("__sync_archive_task__") || key_task.id().equals("__kima_task__")))
			{
				sync_task.cancel();
				// Polling once a second blocks this thread until the cancelled task stops, so the
				// replacement never runs alongside it.
				while (sync_task.is_running())
				{
					TimeUnit.SECONDS.sleep(1);
				}
				sync_task = create_task();
			}
			break;
		}

		// A new task is needed only when no running sync task was found; otherwise the running one
		// is reused and its dialog is shown.
		if (sync_task == null)
		{
			sync_task = create_task();
		}
		create_sync_progress_dialog(sync_task, true).showPage();

		return true;
	}

	// ============================================================================================

	protected Optional<SyncMLProtocol.AlertCode> preferredSyncMode() {
		return mode;
	}

	// ============================================================================================

	public void setMode(Optional<SyncMLProtocol.AlertCode> optional) {
		this.mode = optional;
	}

}
