/*
 * Swing action that runs a broker merge task for a given server broker id inside a progress
 * dialog. Once that task reports the end of its progress, the action starts a regular IMA sync,
 * scheduled on the event dispatch thread through the progress listener held in a field.
 */
package ima.sync.ui;

import fad.app.impl.Application;
import fad.swingXt.action.Swing_action;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Progress_event_object;

import ima.sync.IMA_sync_action;
import ima.sync.IMA_sync_broker_merge_task;

import java.awt.EventQueue;

import managed_data.Managed_document_id;

import net.evvemex.ima.IMA_app_advisor;

public class IMA_sync_broker_merge_action extends Swing_action {

	public static final String ACTION_COMMAND = "cmd_ima_sync_broker_merge";

	private final Managed_document_id broker_server_id;
	private final Progress_event_listener event_listener = new Progress_event_listener() {

		@Override
		public void on_progress_end(final Progress_event_object event) {
			// The follow-up sync runs on the event dispatch thread. Any Throwable from execute is
			// rethrown there as an unchecked exception.
			EventQueue.invokeLater(() -> {
				final IMA_app_advisor advisor = (IMA_app_advisor) Application.app_advisor();
				try {
					new IMA_sync_action(advisor.ima_sync()).execute();
				} catch (final Throwable t) {
					throw new RuntimeException(t);
				}
			});
		}

	};

	public IMA_sync_broker_merge_action(final Managed_document_id broker_server_id) {
		this.broker_server_id = broker_server_id;
		setActionCommand(ACTION_COMMAND);
		setName("Daten zusammenführen");
	}

	@Override
	protected boolean doExecute() throws Throwable {
		final IMA_sync_broker_merge_task task = new IMA_sync_broker_merge_task(broker_server_id);
		task.addProgressListener(event_listener);
		create_progress_dialog(task).showPage();
		return true;
	}
}
