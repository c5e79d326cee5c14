/*
 * Sync action that forces a slow sync by overriding the preferred mode with the EVVEMEX_SLOW_SYNC
 * alert code, and that registers under the correction-sync command id.
 */
package ima.sync.ui;

import fad.syncml.protocol.SyncMLProtocol;

import ima.sync.IMA_sync;
import ima.sync.IMA_sync_action;

import java.util.Optional;

public class IMA_correction_sync_action extends IMA_sync_action {

	public IMA_correction_sync_action(final IMA_sync sync) {
		super(sync);
		setActionCommand(ImaSyncCommandIds.ACTION_IMA_CORRECTION_SYNC);
	}

	@Override
	protected Optional<SyncMLProtocol.AlertCode> preferredSyncMode() {
		// Always requests EVVEMEX_SLOW_SYNC. IMA_sync_refresh_from_server_action inherits this
		// mode.
		return Optional.of(SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC);
	}
}
