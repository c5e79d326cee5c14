/*
 * Extends the SyncML manager with a correction pass for the EVVEMEX slow sync mode. After each
 * base sync phase, it requests the entries returned by the source's createCorrectionGet in
 * messages of up to ten Get commands, checks each reply and passes its results back to the source.
 * The position and the list are kept in fields, so a cancelled pass resumes where it stopped. It
 * also chooses correction or fast-sync items by the server's alert code, records sent managed
 * items in KIMATask and installs IMA_sync_event_mgr as its event manager.
 */
package ima.sync;

import fad.messaging.IMA_msg_handler;
import fad.messaging.config.SharedInvedawebMessagingConfiguration;
import fad.syncml.AuthenticationException;
import fad.syncml.SyncException;
import fad.syncml.SyncUtils;
import fad.syncml.Sync_event_mgr;
import fad.syncml.Sync_item;
import fad.syncml.Sync_mgr;
import fad.syncml.Sync_source;
import fad.syncml.protocol.SyncMLProtocol;
import fad.util.Assert;
import fad.util.SystemUtil;

import ima.sync.adapter.app.IMA_sync_app_advisor;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import managed_data.Managed_document_id;

import net.evvemex.ima.task.KIMATask;

public class
	IMA_sync_mgr
	extends Sync_mgr
{
	public static IMA_msg_handler sync_message_handler()
	{
		final IMA_msg_handler message_handler = new IMA_msg_handler();

		message_handler. setConfiguration( new SharedInvedawebMessagingConfiguration() );

		message_handler. setSecure( false );

		// The destination comes from the system property ima.sync.message_url, with a built-in
		// default when the property is not set.
		message_handler. setDestinationURL( System.getProperty( "ima.sync.message_url", "https://%holder.sync-host.example/ima.public.sync-message.script" ) );

		return message_handler;
	}

	@Override
	protected void
		perform_sync_phase( SyncMLProtocol.AlertCode sync_phase_type, Sync_source next_sync_source )
			throws IOException, SyncException, AuthenticationException
	{
		super.perform_sync_phase(sync_phase_type, next_sync_source);

		// A cancel after the base phase skips the correction pass entirely.
		if( isSyncToBeCancelled() )
		{
			cancelSync();

			return;
		}

		// next_sync_source must be an Evvemex_slow_sync_source, or the cast throws.
		this.perform_evvemex_slow_sync(
					sync_phase_type, (Evvemex_slow_sync_source) next_sync_source );
	}

	@Override
	protected void
		notifyItemSend( Sync_item sync_item )
	{
		if( sync_item instanceof Managed_client_sync_item )
		{
			final Managed_client_sync_item managed_client_sync_item = (Managed_client_sync_item) sync_item;

			// Records the item and every document it references before the base class handles the
			// send.
			KIMATask.addId( managed_client_sync_item. id );

			for( Managed_document_id managed_document_id : sync_item. getReferences() )
			{
				KIMATask.addId( managed_document_id );
			}
		}
		super.notifyItemSend(sync_item);
	}

	@Override
	protected Iterable<? extends Sync_item>
		local_modifications( Sync_source sync_source )
	{
		final String              localURI = sync_source. getSourceURI();
		// The alert code the server sent for this source URI decides which items are sent.
		final SyncMLProtocol.AlertCode alert_code = SyncMLProtocol.AlertCode. intToAlertCode(serverAlerts.get( localURI ));

		switch ( alert_code )
		{
			case EVVEMEX_SLOW_SYNC             :
			case SLOW_SYNC                    :
			case REFRESH_SYNC_FROM_CLIENT     :
				caption(sync_source. getTaskDescription( alert_code ) + " (zu korrigierende Daten vorbereiten)");

				// All three slow modes cast the source to Evvemex_slow_sync_source, so a source of
				// any other type throws ClassCastException here.
				return this. getCorrectionSyncItems((
									Evvemex_slow_sync_source) sync_source );

			default								       : return fastSyncItems(sync_source);
		}
	}

	@Override
	public IMA_sync_event_mgr
		event_manager()
	{
		return (IMA_sync_event_mgr) super.event_manager();
	}

	@Override
	protected Sync_event_mgr
		create_sync_event_mgr()
	{
		return new IMA_sync_event_mgr( this );
	}

	public void
		getSingleItem( String localURI )
	{
		final IMA_sync_source imaSyncSource = new IMA_sync_source( IMA_sync_app_advisor.instance().ima_sync(), null);
		this.setDeviceId( imaSyncSource. getDeviceId());

		imaSyncSource.getListener(). begin_init( SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC, this );

		try
		{
			// Runs the same initialisation and correction pass as a full slow sync, but only for
			// the one URI added to the server hash; any failure is logged and swallowed, so the
			// caller sees no error.
			super.performInitialisationPhase( SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC, imaSyncSource );

			imaSyncSource. addIdToServerHash(localURI, null );

			this.perform_evvemex_slow_sync( SyncMLProtocol.AlertCode. EVVEMEX_SLOW_SYNC, imaSyncSource );
		}
		catch ( Exception e )
		{
			SystemUtil.logger.severe(e. toString(	));
		}
	}

	/**
	 * Kept across calls: after a cancel, a later call resumes at position i with the same result
	 * list instead of re-requesting. Both are reset once the list has been fully requested.
	 */
	private int i = 0;
	private List<String> cur_slow_sync_result;

	private void
		perform_evvemex_slow_sync(
					SyncMLProtocol.AlertCode sync_phase_type	,
					Evvemex_slow_sync_source evvemex_slow_sync_source )
			throws SyncException, IOException, AuthenticationException
	{
		description( "IMASync - Daten empfangen"	);

		String          message;

		// A null phase throws NullPointerException; phases other than EVVEMEX_SLOW_SYNC do nothing.
		if ( Objects.requireNonNull( sync_phase_type ) == SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC )
		{
			if ( null == this. cur_slow_sync_result )
			{
				this. cur_slow_sync_result = evvemex_slow_sync_source. createCorrectionGet	();

				// Fired only when a new list is requested, not when a cancelled pass resumes.
				event_manager(				). fire_begin_receiving(this. cur_slow_sync_result	.size());
			}
			while ( this. i < this.cur_slow_sync_result	.size())
			{
				final StringBuilder getRequest = new StringBuilder();
				// The local i is the offset inside a batch and this.i is the batch start; with 23
				// entries, batches start at 0, 10 and 20 and carry CmdIDs 1 to 10, 11 to 20 and 21
				// to 23.
				for( int i = 0 ; i < 10 ; i ++ )
				{
					if( this. i + i >= this. cur_slow_sync_result. size() ) {break;}

					getRequest. append( "<Get>" );
					getRequest. append( "<CmdID>" );
					getRequest. append( this. i + i + 1);
					getRequest. append( "</CmdID>" );
					getRequest. append( cur_slow_sync_result. get( this. i + i ));
					getRequest. append( "</Get>" );
				}

				// msgId advances once per batch message.
				message = SyncUtils.getModificationsXML(
									"12345678"							, Integer.toString(msgId ++)	,
									this. getTargetLocalURI(	) , this. getDeviceId( )			,
									this. getDeviceId()					, this. getTargetLocalURI( )			,
									getRequest.toString(		));

				// The reply replaces message; its header status is checked before its Get results
				// go to the source.
				message = this. message( message);

				checkStatus( evvemex_slow_sync_source. getSourceURI(), message, "SyncHdr" );

				this. checkGetResults( message						, evvemex_slow_sync_source);

				// Because this.i grows by 10, this holds only at 0, 50, 100 and so on; with 200
				// entries at i 100 the target is 5, and only the gap to the current progress value
				// is added.
				if( 0 == this. i % 25 )
				{
					final int progress_value = this. i *10 / this. cur_slow_sync_result. size();
					progress_event_bus. fire_progress_increment( progress_value - progressSourceHelper(). currentProgressValue() );
				}

				// Checked before i advances, so a resumed call sends the batch that was just
				// processed again.
				if( isSyncToBeCancelled() ) return;

				i += 10;
			}

			// Reset only after the whole list has been requested, so the next slow sync asks the
			// source for a fresh list.
			this. cur_slow_sync_result = null;
			this. i = 0;
		}
	}

	protected List<Sync_item>
		getCorrectionSyncItems(
					Evvemex_slow_sync_source sync_source )
	{
		return sync_source. getCorrectionSyncItems( this );
	}

	@Override
	protected void
		processGetResults( Sync_source sync_source, String response )
			throws SyncException
	{
		// The base class handles the reply first, and then checkGetResults passes the same results
		// to the source again.
		super.processGetResults(sync_source, response);
		this.checkGetResults(response, sync_source);
	}

	@Deprecated
	private void
		checkGetResults( String response, Sync_source sync_source )
			throws SyncException
	{
		final List results = SyncUtils. getXMLTagList("SyncML/SyncBody/Results/Item", response );

		// A reply without Results items is only reported in debug output and otherwise ignored.
		if( 0 == results. size() )
		{
			Assert.debug( "ERROR: IMA_sync server doesn't respond <Results>" );

			return;
		}
		// A reply that has results but no SourceRef LocURI fails in checkNotNull with the message
		// below.
		sync_source. handleGetResults( this, fusion.lang.Assert. checkNotNull(SyncUtils.getXMLTagValue(
											response, "SyncML/SyncBody/SourceRef/LocURI" ),
											"no local uri given"							), results, this );
	}

	@Override
	protected boolean
		isSyncToBeCancelled()
	{
		return super.isSyncToBeCancelled();
	}

	public IMA_sync_mgr()
	{
		super();
	}
}
