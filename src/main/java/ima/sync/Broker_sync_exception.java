/*
 * Sync exception created with the fixed code 402 that carries a server broker document id, which
 * callers read back through server_broker_id().
 */
package ima.sync;

import fad.syncml.SyncException;

import managed_data.Managed_document_id;

public class Broker_sync_exception extends SyncException {

	private final Managed_document_id server_broker_id;

	/**
	 * @param server_broker_id
	 */
	public Broker_sync_exception(Managed_document_id server_broker_id) {
		// Every instance passes the same code to SyncException, whatever id is given.
		super(402);
		this.server_broker_id = server_broker_id;
	}

	/**
	 * @return the server_broker_id
	 */
	public Managed_document_id server_broker_id() {
		return server_broker_id;
	}

}
