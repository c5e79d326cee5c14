/*
 * Runs the initial synchronisation: doExecute creates the sync task and its progress dialog, hooks
 * a listener into the task's event manager and shows the dialog. It reports success only if a sync
 * token is stored in the preferences. While data is received, the listener re-renders the
 * application preferences once the incoming URIs pass a fixed point in the sync order.
 */
package ima.sync;

import fad.app.impl.dialog.Progress_dialog;
import fad.syncml.Sync_event_listener;
import fad.syncml.Sync_event_mgr;
import fad.syncml.protocol.SyncMLProtocol;

import ima.controller.IMA_sync_preferences;
import ima.controller.Preferences;

import java.lang.ref.WeakReference;
import java.util.Optional;

import javax.swing.SwingUtilities;

/**
 * Starts an initial sync that is always in EVVEMEX_SLOW_SYNC mode, with a progress dialog attached
 * through a sync listener.
 */
public class
	IMA_sync_init_action
	extends IMA_sync_action
{
	public
		IMA_sync_init_action( IMA_sync ima_sync )
	{
		super(ima_sync);
		setActionCommand( "cmd_ima_sync_init" );
	}

	private Sync_listener sync_listener;
	private Sync_event_mgr sync_event_mgr;

	private static class
		Sync_listener
		implements Sync_event_listener
	{
		/**
		 * Weak references keep the listener, which stays registered with the event manager, from
		 * holding the dialog or task alive; once the dialog reference is cleared, end_receiving
		 * does nothing.
		 */
		private WeakReference<Progress_dialog> progress_dialog;
		private WeakReference<IMA_sync_task> task;

		public Sync_listener(IMA_sync_task ima_sync_task, Progress_dialog progress_dialog) {
			this.progress_dialog = new WeakReference<>( progress_dialog );
			this.task = new WeakReference<>( ima_sync_task );
		}

		@Override
		public void
			begin_session() {}

		private void
			close_progress_dialog()
		{ SwingUtilities.invokeLater( () -> { progress_dialog.get().close(); }	);
		}

		@Override
		public void
			end_receiving( String localURI )
		{
			if( progress_dialog.get() == null ) return;

			// Compares against a fixed Broker path using SYNC_ORDER, so the preferences are
			// re-rendered for every URI that sorts after that path.
			if( 0 < IMA_sync_source.SYNC_ORDER.compare(localURI, "/db/ima/Broker/abc.xml"))
			{
				Preferences.app_preferences().render();
			}
		}
	}
	@Override
	protected Optional<SyncMLProtocol.AlertCode>
		preferredSyncMode()
	{
		return Optional.of( SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC);
	}

	@Override
	protected boolean
		doExecute() throws Throwable
	{
		final IMA_sync_task      ima_sync_task        = create_task();
		final Progress_dialog progress_dialog = create_progress_dialog( ima_sync_task );

		sync_listener = new Sync_listener( ima_sync_task, progress_dialog );
		sync_event_mgr = ima_sync_task.sync_mgr().event_manager();
		// Registered before the dialog is shown and before the token check, so the listener stays
		// attached even when doExecute returns false.
		sync_event_mgr.addSyncListener(sync_listener);

		progress_dialog.showPage();

		if( !IMA_sync_preferences.ima_sync_preferences().sync_token().isEmpty() )
		{
			return true;
		}

// cannot initialize Client
		return false;
	}
}
