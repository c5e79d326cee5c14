/*
 * One callback for each add, update or delete of a sync item, by server or client; conflicts have
 * no callback here.
 */
package fad.syncml;

/**
 * Listens to changes in sync items.
 *
 */
public interface SyncItemListener {

	public void itemDeletedByServer(SyncItemEvent pEvent);

	public void itemAddedByServer(SyncItemEvent pEvent);

	public void itemUpdatedByServer(SyncItemEvent pEvent);

	public void itemDeletedByClient(SyncItemEvent pEvent);

	public void itemAddedByClient(SyncItemEvent pEvent);

	public void itemUpdatedByClient(SyncItemEvent pEvent);
}
