package ima.sync;

import fad.app.impl.dialog.Exception_to_view_mapping;
import fad.messaging.config.SharedInvedawebMessagingConfiguration;
import fad.syncml.Sync_item_size_filter;

import ima.controller.IMA_sync_preferences;
import ima.sync.ui.IMA_sync_license_exceeded_view;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import managed_data.Managed_context;
import managed_data.Managed_exception;

/**
 * Controls IMA sync, including scheduling of the background sync task and creation of the sync manager.
 */
public class IMA_sync {

	private final IMA_sync_log_mgr ima_sync_log_mgr;
	private final Managed_context managed_context;
	private final ExecutorService executor_service;

	// =============================================

	/**
	 * CONSTRUCTOR
	 */
	public IMA_sync(Managed_context managed_context, ExecutorService executor_service) throws Managed_exception {
		this.managed_context = managed_context;
		this.executor_service = executor_service;
		this.ima_sync_log_mgr = new IMA_sync_xmldb_log_mgr(managed_context);
		// Registered on every construction, this shows the license-exceeded view for
		// Broker_sync_exception.
		Exception_to_view_mapping.exception_to_view(Broker_sync_exception.class, IMA_sync_license_exceeded_view.class);
	}

	// =============================================

	public IMA_sync_log_mgr log_mgr() {
		return this.ima_sync_log_mgr;
	}

	// =============================================

	public Managed_context document_context() {
		return this.managed_context;
	}

	// ============================================================================================

	/**
	 * Schedules the IMA Sync Background Task on the given executor, if sync is activated in the preferences.
	 */
	public void start_ima_sync_background_task(ExecutorService background_executor) {

		// The preference is read only at scheduling time. When it is off, nothing is scheduled and
		// nothing checks it again later.
		if (!IMA_sync_preferences.ima_sync_preferences().is_activated()) {
			return;
		}

		// Runs on the executor passed in, not on executor_service.
		new IMA_sync_task(this).executor(background_executor).schedule();
	}

	// ============================================================================================

	/**
	 * The sync source of a sync run (IMA_sync_task), from last_anchor when one is given.
	 */
	public IMA_sync_source sync_source(Optional<Long> last_anchor) {
		return new IMA_sync_source(this, last_anchor);
	}

	// ============================================================================================

	/**
	 * Creates a sync manager configured for IMA sync.
	 */
	public IMA_sync_mgr sync_mgr() {
		// Each call builds a new, unshared manager.
		IMA_sync_mgr ima_sync_mgr = new IMA_sync_mgr();

		ima_sync_mgr.setConfiguration(new SharedInvedawebMessagingConfiguration());
		ima_sync_mgr.setDestinationURL(System.getProperty("ima.sync.url", "https://%holder.sync-host.example/sync.syncml.sync-ima.script"));
		ima_sync_mgr.setAuthenticationType("token");
		ima_sync_mgr.setTargetLocalURI("ima");

		// Sync items go through a size filter.
		ima_sync_mgr.add_sync_item_filter(new Sync_item_size_filter());

		return ima_sync_mgr;
	}

}
