/*
 * Base sync source that keeps its per-source state in a memento: preferred sync mode, last and
 * next sync times, started and error flags, and the last error message. Sync engine callbacks
 * reach it through the inner listener returned by getListener, which forwards each event to an
 * overridable protected on_ hook. The begin and end hooks record the mode in use and pick the mode
 * preferred for the next run. Equality and hashing follow the source URI that subclasses supply.
 */
package fad.syncml;

import fad.lang.Types;
import fad.swingXt.Memento;
import fad.swingXt.Memento_default_provider;
import fad.swingXt.Memento_provider;
import fad.syncml.protocol.SyncMLProtocol;
import fad.util.Assert;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import galteza.io.Virtual_file;
import galteza.text.Strings;

public abstract class Abstract_sync_source implements Sync_source, Memento_provider {

	protected Memento memento;

	/**
	 * Every instance builds its own provider over the same virtual file. The flag and time setters
	 * below only write the memento; preferredSyncMode and onPostSync are the places that call
	 * persist_memento.
	 */
	private final Memento_default_provider memento_provider = new Memento_default_provider(new Virtual_file("/db/ima/cache/ima_sync.xml"));

	/**
	 * Name of this sync source.
	 */
	private String name;

	/**
	 * Description of the sync source contended in this sync source.
	 */
	private String description;

	/**
	 * Types of the sync source contended in this sync source.
	 */
	private String types;

	@Override
	public Memento memento() {
		return memento_provider.memento();
	}

	public String memento_absoluteId() {
		return memento_provider.memento_absoluteId();
	}

	@Override
	public void persist_memento() throws IOException {
		memento_provider.persist_memento();
	}

	@Override
	@Deprecated
	public Memento getMemento() {
		return memento();
	}

	/**
	 * Null until on_begin_init or on_begin_sync runs. preferredSyncMode(AlertCode) calls name() on
	 * its argument, so it needs a non-null code.
	 */
	private SyncMLProtocol.AlertCode currentSyncMode;

	protected void currentSyncMode(SyncMLProtocol.AlertCode currentbegin) {
		this.currentSyncMode = currentbegin;
	}

	protected SyncMLProtocol.AlertCode currentSyncMode() {
		return currentSyncMode;
	}

	/**
	 * Write the preferred mode
	 */
	protected void preferredSyncMode(SyncMLProtocol.AlertCode alertCode) {
		// Stored as the constant's name and persisted at once. An IOException comes back wrapped
		// in a RuntimeException, so the event hooks that call this see an unchecked failure.
		getMemento().putString("syncMode", alertCode.name());
		try {
			persist_memento();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SyncMLProtocol.AlertCode preferredSyncMode() {
		// A missing, empty or unknown stored name falls back to EVVEMEX_SLOW_SYNC. A parse failure
		// is only logged.
		String mode = Strings.nullToEmpty(getMemento().getString("syncMode"));
		SyncMLProtocol.AlertCode code = SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC;
		if (!mode.isEmpty()) {
			try {
				// valueOf needs the exact constant name, which is the form the setter writes with
				// name().
				code = SyncMLProtocol.AlertCode.valueOf(mode);
			} catch (IllegalArgumentException pE) {
				Assert.debug("error parsing %s to alert code", mode);
			}
		}
		return code;
	}

	@Override
	public abstract String getSourceURI();

	@Override
	public abstract String getAddMetaData() throws UnsupportedEncodingException;

	@Override
	public void onPostSync(Sync_mgr mgr) throws IOException {
		persist_memento();
	}

	@Override
	public abstract void notifyChangedItems();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	@Override
	public long getLastSync() {
		Long l = getMemento().getLong("lastSync");
		// -1 marks that no lastSync value is stored, set apart from any real millisecond
		// timestamp.
		return l == null ? -1 : l;
	}

	@Override
	public void setSyncStarted() {
		getMemento().putBoolean("syncStarted", true);
	}

	@Override
	public void setSyncFinished() {
		getMemento().putBoolean("syncStarted", false);
	}

	@Override
	public boolean isSyncStarted() {
		// A flag that was never written counts as not started.
		Boolean syncStarted = getMemento().getBoolean("syncStarted");
		if (syncStarted == null) {
			return false;
		}
		return syncStarted;
	}

	@Override
	public boolean isSyncError() {
		return Types.bool(getMemento().getBoolean("syncError"));
	}

	@Override
	public void setSyncError() {
		getMemento().putBoolean("syncError", true);
	}

	@Override
	public void setSyncSuccess() {
		getMemento().putBoolean("syncError", false);
	}

	@Override
	public void setLastSync() {
		getMemento().putLong("lastSync", System.currentTimeMillis());

		// 1000 * 60 * 60 * 24 = 86,400,000 ms. The clock is read a second time below, so nextSync
		// can fall a few milliseconds more than a day after lastSync.
		long syncInterval = 1000 * 60 * 60 * 24; // currently one day
		long nextSync = System.currentTimeMillis() + syncInterval;
		getMemento().putLong("nextSync", nextSync);
	}

	@Override
	public boolean isConflictLoggingEnabled() {
		return false;
	}

	@Override
	public String createGet() {
		return "";
	}

	@Override
	public int hashCode() {
		// Hashes by source URI, in line with equals for sources that have one; without a URI it
		// uses the identity hash.
		return getSourceURI() != null ? getSourceURI().hashCode() : super.hashCode();
	}

	@Override
	public void setSyncErrorMsg(String pMessage) {
		getMemento().putString("syncErrorMessage", pMessage);
	}

	@Override
	public boolean equals(Object pObject) {
		// The super check covers the same object. Otherwise any Sync_source with an equal URI
		// matches, even one of another class.
		if (super.equals(pObject)) {
			return true;
		}
		return pObject instanceof Sync_source && Objects.equals(this.getSourceURI(), ((Sync_source) pObject).getSourceURI());
	}

	@Override
	public Map<String, String> handleMappings(Map<String, String> pMap) {
		// Null becomes an immutable empty map; any other map is returned as the same instance.
		if (pMap == null) {
			return Collections.emptyMap();
		}
		return pMap;
	}

	protected void on_start_session() {
	}

	protected void on_begin_init(SyncMLProtocol.AlertCode pAlertCode, Sync_mgr pSyncMlManager) {
		// Only records the mode for this session; the stored preference is left unchanged.
		currentSyncMode(pAlertCode);
	}

	protected void on_end_send(String pCmdId, int pRequestedItemCount, Sync_item.SyncItemState pStatus) {
	}

	protected void on_end_receiving(String pCmdId) {
	}

	protected void on_receiving_sync_item(Sync_item pSyncItem) {
	}

	protected void on_begin_mapping(Sync_mapping_mgr pSync_mapping_mgr) {
	}

	/**
	 * Set by on_end_mapping and read by on_end_session to decide whether two-way sync can be
	 * preferred next.
	 */
	private boolean mapping_finished = false;

	protected void on_end_mapping(Sync_mapping_mgr pSync_mapping_mgr) {
		// True only when the mapping manager has no entries left at the end of mapping.
		mapping_finished = pSync_mapping_mgr.count() == 0;
	}

	protected void on_begin_sync(SyncMLProtocol.AlertCode pAlertCode) {
		// The mode the server begins with becomes both the current mode and the persisted
		// preference.
		currentSyncMode(pAlertCode);
		preferredSyncMode(currentSyncMode());
	}

	protected void on_end_session(Sync_report pSyncReport) {
		// Branch order matters. With no next anchor, slow sync is forced whatever the report
		// holds. A session without an exception and with mapping finished moves to two-way. A
		// payment-required exception resets to slow. Anything else keeps the current mode.
		// Example: anchor present, no exception, 3 mappings left, so the current mode is kept.
		if (!nextAnchor().isPresent()) {
			preferredSyncMode(SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC);
		} else if (!pSyncReport.exception().isPresent() && mapping_finished) {
			preferredSyncMode(SyncMLProtocol.AlertCode.TWO_WAY_SYNC);
		} else if (pSyncReport.exception().isPresent() && pSyncReport.exception().get() instanceof Syncml_payment_required_exception) {
			preferredSyncMode(SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC);
		} else {
			preferredSyncMode(currentSyncMode());
		}
	}

	@Override
	public Sync_event_listener getListener() {
		return sync_event_handler;
	}

	/**
	 * Lets subclasses override on_ hooks instead of implementing the listener. endInit, sync_begin
	 * and sync_end do nothing here. Callbacks not overridden, such as begin_receiving or
	 * begin_send, keep the interface's empty defaults.
	 */
	protected final Sync_event_listener sync_event_handler = new Sync_event_listener() {
		@Override
		public void receivingSyncItem(Sync_item pSyncItem) {
			on_receiving_sync_item(pSyncItem);
		}

		@Override
		public void begin_session() {
			on_start_session();
		}

		@Override
		public void end_session(Sync_report pSyncReport) {
			on_end_session(pSyncReport);
		}

		@Override
		public void begin_init(SyncMLProtocol.AlertCode pAlertCode, Sync_mgr pSyncMlManager) {
			on_begin_init(pAlertCode, pSyncMlManager);
		}

		@Override
		public void endInit() {
		}

		@Override
		public void begin_sync(SyncMLProtocol.AlertCode pAlertCode) {
			on_begin_sync(pAlertCode);
		}

		@Override
		public void end_send(String pCmdId, int pRequestedItemCount, Sync_item.SyncItemState pStatus) {
			on_end_send(pCmdId, pRequestedItemCount, pStatus);
		}

		@Override
		public void end_receiving(String pCmdId) {
			on_end_receiving(pCmdId);
		}

		@Override
		public void begin_mapping(Sync_mapping_mgr pSync_mapping_mgr) {
			on_begin_mapping(pSync_mapping_mgr);
		}

		@Override
		public void end_mapping(Sync_mapping_mgr pSync_mapping_mgr) {
			on_end_mapping(pSync_mapping_mgr);
		}

		@Override
		public void sync_begin(SyncEvent pEvent) {
		}

		@Override
		public void sync_end(SyncEvent pEvent) {
		}
	};

	/**
	 * -1 until a count is set through the setter below, which returns the value it stored.
	 */
	protected int serverItemsCount = -1;

	@Override
	public int serverItemsCount() {
		return serverItemsCount;
	}

	@Override
	public int serverItemsCount(int pServerItemsCount) {
		this.serverItemsCount = pServerItemsCount;
		return serverItemsCount;
	}
}
