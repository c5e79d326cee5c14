/*
 * Presents documents as a read-only list of sync items that all share one state, building each
 * item on demand in get rather than up front. The documents come either from a given list or from
 * a copy of an id collection. For an id collection, the inner list loads each document from its
 * store on every access, or only wraps the id for deletions. Deleted items carry the reference id
 * and a description from an existing log entry. Other states get content rendered by the source,
 * plus hash, last change and description, and record the document's modification string in the
 * source.
 */
package ima.sync;

import fad.syncml.Sync_item;
import fad.util.Assert;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

/*
 * An adapter from Managed_document to Sync_item.
 * 
 */
@Deprecated
public class SyncItemAdapter extends AbstractList<Sync_item> {

	private final List<Managed_document> documents;

	private final Sync_item.SyncItemState          state;

	private final Managed_document_sync_source source;

	public SyncItemAdapter(final Managed_document_sync_source source, List<Managed_document> documents, final Sync_item.SyncItemState state) {
		this.state = state;
		this.source = source;
		this.documents = documents;
	}

	public SyncItemAdapter(final Managed_document_sync_source source, final Collection<Managed_document_id> ids, final Sync_item.SyncItemState state) {
		this.state = state;
		this.source = source;

		// Copying the ids fixes size and order against later changes to the passed collection.
		final ArrayList<Managed_document_id> documentIds = new ArrayList<>(ids);

		this.documents = new AbstractList<Managed_document>() {

			@Override
			public int size() {
				return documentIds.size();
			}

			@Override
			public Managed_document get(int index) {
				Managed_document_id id = documentIds.get(index);

				switch (state) {
				case DELETED:
					// Deleted documents are not loaded; a bare document for the id is enough,
					// because get reads only its id for deletions.
					return new Managed_document(id);
				default:
					try {
						// Loaded anew on every get, with no caching.
						return id.persistent_store().load(Managed_document.StateType.RICH, id);
					} catch (Managed_exception e) {
						throw new RuntimeException(e);
					}
				}

			}
		};
	}

	public Managed_document_sync_source getSource() {
		return source;
	}
	
	protected Sync_item createSyncItem(final Managed_document doc, final Sync_item.SyncItemState state) {
		try {
			
			String content = null;
			CharSequence hash = "";
			Managed_document_id docId = doc.id();

			if (state != Sync_item.SyncItemState.DELETED) {
				content = getSource().getDocumentContent(doc, "GPG");
				// Falls back to the literal "hash" when the document has none; deleted items keep
				// content null and hash empty.
				hash = doc.document_hash().isPresent() ? doc.document_hash().get() : "hash";
			}
				
			return new Sync_item(getSource(), docId.reference_id(), content, state, hash.toString(), "GPG");
			
		} catch (Exception ex) {
			throw new RuntimeException(
				String.format("Failed creating sync item for %s (%s).", ((state == Sync_item.SyncItemState.INSERTED) ? "insertion" : "updating"), doc.id().reference_id()),
				ex
			);
		}
	}

	private Sync_item createDeleteItem(final Managed_document_id id) {
		try {
			
			final Sync_item item = new Sync_item(getSource(), id.reference_id(), null, Sync_item.SyncItemState.DELETED, null);
			// The description comes from the log entry recorded for this id, or is empty when none
			// exists.
			final Optional<IMA_sync_log_mgr.Log_entry> log_entry = getSource().log_manager().existing_log_entry(id);
			
			item.setDescription(log_entry.isPresent() ? log_entry.get().description() : "");
			return item;

		} catch (Exception ex) {
			throw new RuntimeException(
				String.format("Failed creating sync item for deletion (%s).", id.reference_id()),
				ex
			);
		}
	}

	/**
	 * The sync items in the source list have this state.
	 * 
	 * @return the state
	 */
	public Sync_item.SyncItemState getState() {
		return state;
	}

	private Sync_item createReplaceItem(final Managed_document doc, final Sync_item.SyncItemState state) {

		try {
			Sync_item syncItem = createSyncItem(doc, state);
			syncItem.setLastChange(doc.lastChange());
			syncItem.setDescription(doc.description());
			// Side effect on every access: the source's itemLastChanged map is updated for this
			// reference id.
			getSource().itemLastChanged.put(doc.id().reference_id(), doc.last_modification_string());
			
			return syncItem;
		} catch (Exception ex) {
			// Failures are only logged at debug level, so get returns null for this index instead
			// of throwing.
			Assert.debug(ex);
			return null;
		}
	}
	@Override
	public Sync_item get(int index) {

		try {
			if (state == Sync_item.SyncItemState.DELETED) {
				return createDeleteItem(documents.get(index).id());
			} else {
				return createReplaceItem(documents.get(index), state);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Failed creating sync item.", ex);
		}
	}

	@Override
	public int size() {
		return documents.size();
	}
}
