/*
 * Pairs a sync item with the text giving the cause of its filtering; both fields stay mutable
 * through setters.
 */
package fad.syncml;

public class FilteredItem {
	private String cause;
	private Sync_item syncItem;

	public FilteredItem( String pCause, Sync_item pSyncItem ) {
		cause = pCause;
		syncItem = pSyncItem;
	}

	public String getCause() {
		return cause;
	}

	public void setCause( String pCause ) {
		cause = pCause;
	}

	public Sync_item getSyncItem() {
		return syncItem;
	}

	public void setSyncItem( Sync_item pSyncItem ) {
		syncItem = pSyncItem;
	}
}
