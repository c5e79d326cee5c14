/*
 * Correction sync action that wipes local data before syncing. Its task removes all documents of
 * the synced entities and the cache entries from the default store, renames the existing time
 * machine, points the time machine at the database location, and then runs the inherited slow
 * sync.
 */
package ima.sync.ui;

import fad.timemachine.INTimeMachine;

import ima.sync.IMA_sync;
import ima.sync.IMA_sync_task;
import ima.sync.Managed_document_sync_source;

import managed_data.Managed_context;
import managed_data.Query_persistent_store;

import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.task.Rebuild_db_from_timemachine_task;

public class IMA_sync_refresh_from_server_action extends IMA_correction_sync_action {

	public static final String ACTION_COMMAND = "cmd_ima_sync_refresh_from_server";

	public IMA_sync_refresh_from_server_action(final IMA_sync sync) {
		super(sync);
		setActionCommand(ACTION_COMMAND);
		setName("Alle lokalen Daten löschen");
	}

	@Override
	protected IMA_sync_task create_task() {
		return new IMA_sync_task(preferredSyncMode(), ima_sync) {

			@Override
			protected void asyncExecution() throws Throwable {
				final Query_persistent_store store = (Query_persistent_store) Managed_context.getDefaultContext().getDefaultPersistentStore();
				store.remove_all_by_entity_name(Managed_document_sync_source.entities);
				store.remove_all_by_entity_name("cache");
				Rebuild_db_from_timemachine_task.renameExistingTimemachine();
				INTimeMachine.setRepositoryPath(IMA_app_advisor.instance().getDBLocation().getAbsolutePath());
				// The sync starts only after the store has been cleared and the repository path
				// reset, so it runs against the emptied store.
				super.asyncExecution();
			}
		};
	}
}
