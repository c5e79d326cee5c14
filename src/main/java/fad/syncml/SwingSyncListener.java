/*
 * Subinterface of the sync event listener that adds no methods of its own.
 */
package fad.syncml;

public interface SwingSyncListener extends Sync_event_listener {

}
