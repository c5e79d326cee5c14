/*
 * Abstract step that takes a list of sync items and returns the ones to keep.
 */
package fad.syncml;

import java.util.List;

public abstract class Sync_item_filter {
	public abstract List<Sync_item> filter(List<Sync_item> items);
}
