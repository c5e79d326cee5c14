/*
 * Drops items whose content is over a size limit but keeps every deletion, returning a new list
 * and leaving the input list unchanged.
 */
package fad.syncml;

import java.util.ArrayList;
import java.util.List;

public class Sync_item_size_filter extends Sync_item_filter {
	/**
	 * Limit of 1024 * 1024 = 1048576, compared with the content's length in chars, not bytes.
	 */
	private static final long maxSize = 1024 * 1024;

	@Override
	public List<Sync_item> filter(List<Sync_item> items) {
		List<Sync_item> filtered = new ArrayList<>();
		for (Sync_item item : items) {
			// deletions are always kept, other items only up to maxSize
			if ((item.state() == Sync_item.SyncItemState.DELETED) ) {
				filtered.add(item);
			} else if (item.content().length() <= maxSize) {
				filtered.add(item);
			}
		}
		return filtered;
	}
}
