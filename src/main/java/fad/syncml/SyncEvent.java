/*
 * Holds whether a sync begins or ends, together with the sync manager it concerns; also declares a
 * slow or two-way sync type.
 */
package fad.syncml;

public class SyncEvent {

	public enum SyncEventAction {
		BEGIN_SYNC, END_SYNC;
	}

	public enum SyncType {
		SLOW, TWO_WAY
	}

	private SyncEventAction action;
	private Sync_mgr mgr;

	public SyncEvent(SyncEventAction pAction, Sync_mgr pSyncMlManager) {
		action = pAction;
		mgr = pSyncMlManager;
	}

	public Sync_mgr getSyncMLManager() {
		return mgr;
	}

	public SyncEventAction getAction() {
		return action;
	}
}
