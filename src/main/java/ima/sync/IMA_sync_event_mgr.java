/*
 * Event manager that IMA_sync_mgr creates for its sessions; each override here only calls the
 * Sync_event_mgr method of the same name, so events fire exactly as in the base class. Its type
 * lets callers of IMA_sync_mgr.event_manager use it without a cast, and listeners such as the
 * initial-sync progress listener are registered on it.
 */
package ima.sync;

import fad.syncml.SyncEvent;
import fad.syncml.SyncItemEvent;
import fad.syncml.Sync_event_mgr;
import fad.syncml.Sync_item;
import fad.syncml.Sync_mgr;
import fad.syncml.Sync_report;

public class IMA_sync_event_mgr
	extends Sync_event_mgr
{
	public IMA_sync_event_mgr( Sync_mgr sync_mgr )
	{
		super( sync_mgr );
	}

	@Override
	protected void
		fire_begin_send( String localURI, Sync_item.SyncItemState status )
	{
		super. fire_begin_send( localURI, status );
	}

	@Override
	protected void
		fire_end_send( String localURI, int itemCount, Sync_item.SyncItemState itemAction )
	{
		super.fire_end_send(localURI, itemCount, itemAction);
	}

	@Override
	protected void
		fire_end_end_receiving( String localURI )
	{
		super.fire_end_end_receiving(localURI);
	}

	@Override
	protected void
		fire_begin_receiving( int itemCount )
	{
		super.fire_begin_receiving(itemCount);
	}

	@Override
	protected void
		fire_begin_mapping()
	{
		super.fire_begin_mapping();
	}

	@Override
	protected void
		fire_end_mapping()
	{
		super.fire_end_mapping();
	}

	@Override
	protected void fire_end_session(Sync_report sync_report )
	{
		super.fire_end_session(sync_report);
	}

	@Override
	protected void
		fireSyncEvent( SyncEvent syncEvent )
	{
		super.fireSyncEvent(syncEvent);
	}

	@Override
	protected void
		fireSyncItemEvent( SyncItemEvent syncItemEvent )
	{
		super.fireSyncItemEvent(syncItemEvent);
	}
}
