/*
 * Keeps two listener lists, one for session-level sync callbacks and one for per-item changes, and
 * passes each fired event to every registered listener in registration order. The sync code calls
 * the protected fire methods at each phase: sending, receiving, mapping and session end. The
 * Sync_mgr given at construction goes into each created SyncEvent and supplies the mapping manager
 * passed to the mapping callbacks. Session begin and end go through fireSyncEvent, which moves
 * calls for Swing listeners onto the event dispatch thread.
 */
package fad.syncml;

import fad.syncml.SyncEvent.SyncEventAction;
import fad.syncml.SyncItemEvent.SyncItemEventAction;
import fad.syncml.Sync_item.SyncItemState;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class Sync_event_mgr {

	/**
	 * Listeners for per-item changes, read only by fireSyncItemEvent; a plain ArrayList, so it
	 * must not be added to or removed from while a fire loop is iterating over it.
	 */
	private List<SyncItemListener> itemListeners = new ArrayList<SyncItemListener>();
	/**
	 * Listeners for session phases; duplicates are allowed and are then notified once per entry,
	 * and remove drops only the first matching entry.
	 */
	private List<Sync_event_listener> sync_event_listener=new ArrayList<Sync_event_listener>();
	private Sync_mgr mgr;
	
	public Sync_event_mgr(Sync_mgr mgr) {
		super();
		
		this.mgr = mgr;
	}

	public Sync_mgr getSyncMLManager(){
		return mgr;
	}
	
	public void addSyncListener(Sync_event_listener sync_event_listener){
		this.sync_event_listener.add(sync_event_listener);
	}
	public void removeSyncListener(Sync_event_listener sync_event_listener){
		this.sync_event_listener.remove(sync_event_listener);
	}
	
	public void addSyncItemListener(SyncItemListener listener) {
		itemListeners.add(listener);
	}
	
	public void removeSyncItemListener(SyncItemListener listener) {
		itemListeners.remove(listener);
	}
	
	protected SyncItemEvent createSyncItemEvent(SyncItemEventAction action, Sync_item sync_item) {
		return new SyncItemEvent(action, sync_item);
	}
	
	protected SyncEvent createSyncEvent(SyncEventAction action) {
		return new SyncEvent(action,getSyncMLManager());
	}
	
	protected void fire_begin_send(String databaseURI, SyncItemState state){
		for(Sync_event_listener sync_event_listener:this.sync_event_listener){
			sync_event_listener.begin_send( databaseURI, state);
		}
	}
	protected void fire_end_send(String databaseURI,int CountOfSendedItems, SyncItemState state){
		for(Sync_event_listener sync_event_listener:this.sync_event_listener){
			sync_event_listener.end_send(databaseURI, CountOfSendedItems, state);
		}
	}
	protected void fire_begin_receiving(int CountOfReceivedItems){
		for(Sync_event_listener sync_event_listener:this.sync_event_listener){
			sync_event_listener.begin_receiving(CountOfReceivedItems);
		}
	}
	protected void fire_end_end_receiving(String databaseURI){
		for(Sync_event_listener sync_event_listener:this.sync_event_listener){
			sync_event_listener.end_receiving(databaseURI);
		}
	}
	protected void fire_begin_mapping(){
		for(Sync_event_listener sync_event_listener:this.sync_event_listener){
			// The mapping manager is fetched from mgr again for each listener, at call time.
			sync_event_listener.begin_mapping(mgr.mapping_mgr());
		}
	}
	protected void fire_end_mapping(){
		for(Sync_event_listener sync_event_listener:this.sync_event_listener){
			sync_event_listener.end_mapping(mgr.mapping_mgr());
		}
	}
	protected void fire_end_session(Sync_report sync_report){
		for(Sync_event_listener sync_event_listener:this.sync_event_listener){
			sync_event_listener.end_session(sync_report);
		}
	}
	
	protected void fireSyncEvent(final SyncEvent event) {		
		for (final Sync_event_listener sync_event_listener : this.sync_event_listener) {
			// Checked per listener: only a SwingSyncListener fired from a thread other than the
			// event dispatch thread is deferred.
			boolean inEDT = EventQueue.isDispatchThread();
			boolean isSwingSyncListener = sync_event_listener instanceof SwingSyncListener;
			SyncEventAction action = event.getAction();
			
			if(isSwingSyncListener && !inEDT) {
				// Swing listeners are notified on the event dispatch thread
				final Sync_event_listener listener = sync_event_listener;
				final SyncEvent syncEvent = event;
				Runnable r = null;
				
				if(SyncEventAction.BEGIN_SYNC.equals(action)) {
					r = new Runnable() {
						
						@Override
						public void run() {
							listener.sync_begin(syncEvent);
						}
					};
				}
				if (SyncEventAction.END_SYNC.equals(action)) {
					r = new Runnable() {

						@Override
						public void run() {
							listener.sync_end(syncEvent);
						}
					};
				}
				
				// Queued runnables run later on the event dispatch thread in queue order, so such
				// a listener may be notified after this method has returned and after the
				// listeners that follow it in the list.
				EventQueue.invokeLater(r);
				
			} else {
				// All other listeners, and Swing listeners when already on the dispatch thread,
				// are called synchronously on the calling thread.
				if(SyncEventAction.BEGIN_SYNC.equals(action)) {
					sync_event_listener.sync_begin(event);
				}
				if (SyncEventAction.END_SYNC.equals(action)) {
					sync_event_listener.sync_end(event);
				}
			}
		}			
  }

	protected void fireSyncItemEvent(SyncItemEvent event) {
		for (SyncItemListener listener : itemListeners) {
			// Each action matches at most one of these enum comparisons, so a listener gets at
			// most one callback per event.
			SyncItemEventAction action = event.getAction();
			if(SyncItemEventAction.ITEM_ADDED_BY_SERVER.equals(action))
				listener.itemAddedByServer(event);
			if(SyncItemEventAction.ITEM_DELETED_BY_SERVER.equals(action))
				listener.itemDeletedByServer(event);
			if(SyncItemEventAction.ITEM_UPDATED_BY_SERVER.equals(action))
				listener.itemUpdatedByServer(event);
			if(SyncItemEventAction.ITEM_ADDED_BY_CLIENT.equals(action))
				listener.itemAddedByClient(event);
			if(SyncItemEventAction.ITEM_DELETED_BY_CLIENT.equals(action))
				listener.itemDeletedByClient(event);
			if(SyncItemEventAction.ITEM_UPDATED_BY_CLIENT.equals(action))
				listener.itemUpdatedByClient(event);
			if(SyncItemEventAction.ITEM_UPDATE_CONFLICT.equals(action))
				listener.itemUpdatedByClient(event);
		}	
	}
}
