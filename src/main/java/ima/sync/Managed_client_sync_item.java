/*
 * Represents one sync-log entry as a sync item and keeps two ids apart. The log entry's own id is
 * returned by id(), while the document it concerns is returned by document_id() and serves,
 * through its reference id, as the key. Content, hash and last-change time come from that
 * document, which is loaded from its persistent store on first need and then cached. The
 * constructor refuses non-delete entries whose document the store reports as requiring insertion.
 */
package ima.sync;

import fad.collection.Lists;
import fad.syncml.Sync_item;
import fad.util.Assert;

import java.io.IOException;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Unavailable_document_error;

import net.evvemex.crypt.EncryptionException;

/*
 * A SyncItem from a Managed_document_sync_source.
 */
public class Managed_client_sync_item extends fad.syncml.Sync_item implements IMA_sync_log_mgr.Log_item {

	final Managed_document_id id;
	
	final Managed_document_id log_id;
	
	final IMA_sync_log_mgr.Log_item.LogItemType logType;
	
	final Managed_document_sync_source syncSource;
	
	private Managed_document document;
	
	@SuppressWarnings("deprecation")
	Managed_client_sync_item(Managed_document_sync_source syncSource, Managed_document_id log_id, Managed_document_id id, IMA_sync_log_mgr.Log_item.LogItemType logType, String description, File_line context, Lists.ImmutableList<Managed_document_id> references) throws Managed_exception {
		this.id      = id;
		this.log_id   = log_id;
		this.logType  = logType;
		setDescription(description);
		setContext(context);
		this.syncSource = syncSource;
		setReferences(references);

		// DELETE entries skip the store check, so only inserts and updates can fail here with
		// Unavailable_document_error.
		if (logType != LogItemType.DELETE && id.persistent_store().insertion_required(id)) {
			throw new Unavailable_document_error(id);
		}
			
	}

	@Override
	public LogItemType type() {
		return logType;
	}

	@Override
	public Managed_document_id document_id() {
		return id;
	}

	@Override
	public Managed_document_id id() {
		return log_id;
	}

	@Override
	public String description() {
		return getDescription();
	}

	@Override
	public File_line context() {
		return getContext();
	}

	@Override
	public Lists.ImmutableList<Managed_document_id> references() {
		return getReferences();
	}

	@Override
	public String content() {
		Managed_document item = emplace_document();
		
		try {
			// Loads the document if needed and asks the sync source to render it with the GPG
			// mode; encryption and I/O failures are rethrown unchecked.
			return syncSource.getDocumentContent(item, "GPG");
		} catch (EncryptionException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String key() {
		return id.reference_id();
	}

	@Override
	public fad.syncml.Sync_item.SyncItemState state() {
		// Maps each log type to its sync state; any log type other than these three throws
		// IllegalStateException.
		switch (this.type()) {
		case INSERT :
			return SyncItemState.INSERTED;
		case DELETE :
			return SyncItemState.DELETED;
		case UPDATE :
			return SyncItemState.UPDATED;
		default :
			throw new IllegalStateException();
		}
	}


	@Override
	public String getHash() {
		
		Optional<CharSequence> hash = emplace_document().document_hash();
		if (hash.isPresent()) {
			return hash.get().toString();
		} else {
			Assert.debug("No Hash found:" + document_id());
			// Returns this placeholder text rather than null when the document has no hash.
			return "No Hash found";
		}
	}

	@Override
	public long getLastChange() {
		return emplace_document().lastChange();
	}

	@Override
	public void setContent(String content) {
		throw new UnsupportedOperationException();
		
	}

	/**
	 * The document is loaded at most once and cached. If load throws, nothing is cached and
	 * the next call tries the load again.
	 */
	private Managed_document emplace_document() {
		if (document == null) {
			Managed_document loaded = new Managed_document(id);
			try {
				// The store's return value is what gets cached, and a fresh TRANSIENT document
				// built for this id is passed in for the store to fill.
				document = id.persistent_store().load(id, loaded, Managed_document.StateType.TRANSIENT);
			} catch (Managed_exception e) {
				throw new RuntimeException(e);
			}
		}
		return document;
	}

}
