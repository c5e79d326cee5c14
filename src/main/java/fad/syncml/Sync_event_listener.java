package fad.syncml;

import fad.syncml.protocol.SyncMLProtocol;

/**
 * Represents a listener for events that are happening during synchronisation.
 *
 */
public interface Sync_event_listener {

	/**
	 * Every callback defaults to a no-op, so implementers override only the events they need.
	 */
	default void begin_session() {
	}

	default void end_session(Sync_report pSyncReport) {
	}

	default void begin_init(SyncMLProtocol.AlertCode pAlertCode, Sync_mgr pSyncMgr) {
	}

	default void endInit() {
	}

	default void begin_sync(SyncMLProtocol.AlertCode pAlertCode) {
	}

	/**
	 * Carries no argument; the mode is known from begin_sync.
	 */
	default void end_sync() {
	}

	/**
	 * The item count lets a listener size progress reporting before items arrive.
	 */
	default void begin_receiving(int pItemCount) {
	}

	default void receivingSyncItem(Sync_item pSyncItem) {
	}

	default void end_receiving(String pCmdId) {
	}

	default void begin_send(String pCmdId, Sync_item.SyncItemState pSyncStatus) {
	}

	default void end_send(String pCmdId, int pItemCount, Sync_item.SyncItemState pSyncStatus) {
	}

	default void begin_sending(int pItemCount) {
	}

	default void end_sending() {
	}

	/**
	 * Mapping begins.
	 */
	default void begin_mapping(Sync_mapping_mgr pSync_mapping_mgr) {
	}

	/**
	 * Mapping ends.
	 */
	default void end_mapping(Sync_mapping_mgr pSync_mapping_mgr) {
	}

	/**
	 * Begin of a SyncML sync.
	 *
	 * @param pSyncEvent The event.
	 * @deprecated Use {@link #begin_sync(SyncMLProtocol.AlertCode)} and {@link #end_sync()}
	 */
	@Deprecated
	default void sync_begin(SyncEvent pSyncEvent) {
	}

	/**
	 * End of a SyncML sync.
	 *
	 * @param pSyncEvent The event.
	 * @deprecated Use {@link #begin_sync(SyncMLProtocol.AlertCode)} and {@link #end_sync()}
	 */
	@Deprecated
	default void sync_end(SyncEvent pSyncEvent) {
	}

}
