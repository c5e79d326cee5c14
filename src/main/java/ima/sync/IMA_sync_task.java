/*
 * Wraps one synchronization run as a background task built around the Sync_mgr of the given
 * IMA_sync. The constructor routes the Sync_mgr's progress and message output through this task's
 * helpers, and every listener call on the task is passed on to that Sync_mgr. A run fetches a sync
 * source for the anchor, sets the device id, and may switch token authentication to basic. It then
 * syncs in the preferred mode, runs a KIMATask child and, unless the mode was a one-way sync from
 * the client, the archive task. Cancelling the task also cancels the Sync_mgr.
 */
package ima.sync;

import fad.messaging.config.KIMAMessagingConfiguration;
import fad.swingXt.event.Message_event_listener;
import fad.swingXt.event.Progress_event_listener;
import fad.swingXt.event.Swing_progress_event_listener;
import fad.swingXt.task.Task_base;
import fad.syncml.Sync_mgr;
import fad.syncml.protocol.SyncMLProtocol;
import fad.token.TokenManager;
import fad.util.Assert;

import ima.controller.IMA_sync_preferences;

import java.util.Optional;

import net.evvemex.ima.task.ImaSyncArchiveTask;
import net.evvemex.ima.task.KIMATask;

/**
 * Der Sync_task kapselt das Starten des Synchronisierungsvorgangs und somit die Sync_mgr-Klasse
 */
public class IMA_sync_task extends Task_base {

	public static String ID = "imaSyncTask";
	/**
	 * Empty means no mode is forced; the value is passed to Sync_mgr.sync and also decides whether
	 * archiving runs after the sync.
	 */
	private final Optional<SyncMLProtocol.AlertCode> preferredSyncMode;
	private final IMA_sync ima_sync;
	private final Sync_mgr sync_mgr;
	/**
	 * Set only by the three-argument constructor; with the other constructors it keeps the default
	 * null.
	 */
	private Optional<Long> last_anchor;

	public IMA_sync_task(IMA_sync ima_sync) {
		this(Optional.<SyncMLProtocol.AlertCode> empty(), ima_sync);
	}

	public IMA_sync_task(Optional<SyncMLProtocol.AlertCode> preferred, IMA_sync ima_sync) {
		super(ID);
		preferredSyncMode = preferred;

		this.ima_sync = ima_sync;

		sync_mgr = ima_sync.sync_mgr();
		// The Sync_mgr reports through this task's own progress and message helpers.
		sync_mgr.progressSourceHelper(progress_source_helper());
		sync_mgr.messageSourceHelper(messageSourceHelper());
	}
	
	public IMA_sync_task(Optional<SyncMLProtocol.AlertCode> preferred,IMA_sync ima_sync, Optional<Long> last_anchor) {
		this(preferred, ima_sync);
		this.last_anchor = last_anchor;
	}

	public Sync_mgr sync_mgr() {
		return sync_mgr;
	}

	@Override
	public Optional<Integer> interval_period_in_seconds() {
		// Read from the preferences on each call, so a changed interval takes effect without
		// building a new task.
		return Optional.of(IMA_sync_preferences.ima_sync_preferences().interval_in_seconds());
	}

	public void setDocumentId(String documentId){
		sync_mgr().setDocumentId(documentId);
	}
	
	@Override
	protected void asyncExecution() throws Throwable {
		setText("Starte IMASync");

		IMA_sync_source ima_sync_source = ima_sync.sync_source(last_anchor);
		sync_mgr.setDeviceId(ima_sync_source.getDeviceId());

		String auth_type = sync_mgr.getAuthenticationType();
		String current_password = IMA_sync_preferences.ima_sync_preferences().password();
		// With token authentication configured and a stored password, the stored token and its
		// expiry are blanked and basic auth is used for this sync. A fresh token is then requested
		// with the user and password; any failure of that request is only passed to Assert.debug
		// and the sync still runs.
		if (auth_type.equals("token") && !current_password.isEmpty()) { // downgrade to basic auth
			sync_mgr.setAuthenticationType("basic");
			IMA_sync_preferences.ima_sync_preferences().set_value("/*/Invedaweb/Token","");
			IMA_sync_preferences.ima_sync_preferences().set_value("/*/Invedaweb/Token/@expires","");
			try {
				KIMAMessagingConfiguration config = new KIMAMessagingConfiguration();
				new TokenManager(config).getToken(IMA_sync_preferences.ima_sync_preferences().user(), current_password);
			} catch (Exception e) {
				Assert.debug(e);
			}
		}
		sync_mgr.sync(ima_sync_source, preferredSyncMode);

		// The child task runs only when the sync was not cancelled, while fireProgressEnded below
		// is called in either case.
		if(!isCanceled()) {
			execute_child_task(new KIMATask());
		}
		
		fireProgressEnded();

		// Archiving is skipped when cancelled or when the mode was forced to
		// ONE_WAY_SYNC_FROM_CLIENT; with no preferred mode it runs.
		if (!isCanceled() && (!preferredSyncMode.isPresent() || preferredSyncMode.get()!= SyncMLProtocol.AlertCode.ONE_WAY_SYNC_FROM_CLIENT )) {
			setCanceable(true);
			ImaSyncArchiveTask.archive_task().execute();
		}
		
	}

	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		// Both the task and the Sync_mgr are cancelled, so a sync in progress is asked to stop as
		// well.
		super.cancel(mayInterruptIfRunning);
		sync_mgr.cancel();
	}

	@Override
	public void addMessageListener(Message_event_listener l) {
		sync_mgr.addMessageListener(l);
	}

	@Override
	public void removeMessageListener(Message_event_listener l) {
		sync_mgr.removeMessageListener(l);
	}

	@Override
	public void addProgressListener(Progress_event_listener l) {
		sync_mgr.addProgressListener(l);
	}
	
	/**
	 * Overload for Swing listeners, forwarded to the Sync_mgr like the others.
	 */
	public void addProgressListener(Swing_progress_event_listener l) {
		sync_mgr.addProgressListener(l);
	}

	@Override
	public void removeProgressListener(Progress_event_listener l) {
		sync_mgr.removeProgressListener(l);
	}
	
	public void removeProgressListener(Swing_progress_event_listener l) {
		sync_mgr.removeProgressListener(l);
	}
}
