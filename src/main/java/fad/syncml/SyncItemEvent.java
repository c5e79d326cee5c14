/*
 * Event for one change to a sync item, with a label that adds a German suffix chosen by the
 * action.
 */
package fad.syncml;

/**
 * Events for sync item changes.
 */
public class SyncItemEvent {

	private SyncItemEventAction action;
	private Sync_item item;

	public SyncItemEvent(SyncItemEventAction pAction, Sync_item pItem) {
		item = pItem;
		action = pAction;
	}

	public SyncItemEventAction getAction() {
		return action;
	}

	public Sync_item getItem() {
		return item;
	}

	public String getDescription() {
		// A null item throws NullPointerException here.
		String description = item.getDescription();
		String appendix = "";

		// Each test checks a different constant, so at most one suffix applies, and every enum
		// value has one. Example: ITEM_DELETED_BY_CLIENT on an item described as Report gives
		// "Report - in Papierkorb gesichert". A null action leaves the description bare.
		if (getAction() == SyncItemEventAction.ITEM_ADDED_BY_SERVER) {
			appendix = " - hinzugefügt";
		}
		if (getAction() == SyncItemEventAction.ITEM_DELETED_BY_SERVER) {
			appendix = " - gelöscht";
		}
		if (getAction() == SyncItemEventAction.ITEM_UPDATED_BY_SERVER) {
			appendix = " - aktualisiert";
		}
		if (getAction() == SyncItemEventAction.ITEM_UPDATE_CONFLICT) {
			appendix = " - Konflikt";
		}


		if (getAction() == SyncItemEventAction.ITEM_ADDED_BY_CLIENT) {
			appendix = " - gesichert";
		}
		if (getAction() == SyncItemEventAction.ITEM_DELETED_BY_CLIENT) {
			appendix = " - in Papierkorb gesichert";
		}
		if (getAction() == SyncItemEventAction.ITEM_UPDATED_BY_CLIENT) {
			appendix = " - Änderung gesichert";
		}

		return description + appendix;
	}

	/**
	 * Grouped as changes made by the server, changes made by the client, and an update conflict.
	 */
	public enum SyncItemEventAction {
		ITEM_ADDED_BY_SERVER,
		ITEM_DELETED_BY_SERVER,
		ITEM_UPDATED_BY_SERVER,

		ITEM_ADDED_BY_CLIENT,
		ITEM_DELETED_BY_CLIENT,
		ITEM_UPDATED_BY_CLIENT,

		ITEM_UPDATE_CONFLICT;
	}
}
