/*
 * Tracks which local documents have a pending Conflict document, mapping the local document id to
 * the Conflict's id. onBeginSync fills the map from all Conflict documents in the context.
 * hasConflictItem converts a server-side id before looking it up, so lookups see only conflicts
 * loaded by onBeginSync.
 */
package ima.sync;

import fad.syncml.Sync_source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_context;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

import net.evvemex.xml.om.types.Conflict;

public class Ima_sync_conflict_mgr {
	
	final Map<Managed_document_id, Managed_document_id> documentIdToConflictId = new HashMap<>();
	private final Managed_context documentContext;
	
	
	/**
	 * Loads every Conflict through the context. A fetch error or an invalid local document id
	 * aborts with RuntimeException.
	 */
	void onBeginSync(Sync_source source) {
			List<Conflict> conflicts;
			try {
				conflicts = documentContext.fetchAll(Conflict.class);
			} catch (Managed_exception e) {
				throw new RuntimeException(e);
			}
			for (Conflict conflictItem : conflicts) {
					Managed_document_id conflictId = conflictItem.id();
					Managed_document_id documentId = null;
					try {
						documentId = conflictItem.getLocalDocumentId();
					} catch (Invalid_document_id_error e) {
						throw new RuntimeException(e);
					}
					
					documentIdToConflictId.put(documentId, conflictId);
			}
	}
	
	

	public Ima_sync_conflict_mgr(final Managed_context documentContext) {
		this.documentContext = documentContext;
	}

	/**
	 * entityId goes through convertServerId first, so callers pass the id as the sync source uses
	 * it; an id that cannot be parsed may throw Invalid_document_id_error.
	 */
	public boolean hasConflictItem(String entityId) throws Invalid_document_id_error {
		final String absoluteId = Managed_document_sync_source.convertServerId(entityId);
		Managed_document_id id = Managed_document_id.get(absoluteId);
		return documentIdToConflictId.containsKey(id);
	}

}
