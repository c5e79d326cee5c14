package managed_data;

import core.Event_bus;

import java.util.Collection;
import java.util.EventListener;

/// Base interface for event listeners
public interface Persistent_store_event_listener extends EventListener
{
	/// Event bus without any behaviour of its own
	Event_bus<Persistent_store_event_listener> EMPTY_EVENT_BUS =
		new Event_bus<Persistent_store_event_listener>()
		{
		};

	/// Fired from Persistent_store instances before they remove any ManagedDocuments
	/// from the data store
	/// @param ids list of Managed_document_id which would be removed
	default void on_documents_should_deleted(Collection<Managed_document_id> ids)
	{
	}

	/// Fired from Persistent_store instances after they have removed any ManagedDocuments
	/// from the data store
	/// @param ids list of Managed_document_id which have been removed
	default void on_documents_deleted(Collection<Managed_document_id> ids
		, File_line info)
	{
	}

	/// Fired from Persistent_store instances before each document will be stored
	/// the given Managed_document_id is not guaranteed to not refer to an existing
	/// document, so handlers cannot trust that a document is created on store
	/// @param id document_id whose document will be stored
	default void on_document_should_store(Managed_document_id id, boolean created)
	{
	}

	/// Fired from Persistent_store instances after a document has been stored
	/// into the underlying data store
	/// @param id document_id whose document has been stored
	default void on_document_stored(Managed_document_id id, File_line info, boolean created)
	{
	}

	/**
	 * Fired through fireDocumentTypesRemoved with the names of the removed types. Like every
	 * callback here it does nothing by default, so a listener overrides only the events it needs.
	 * on_document_should_store receives the should_flush_cached flag as its second argument.
	 */
	default void documentTypesRemoved(Collection<String> documentTypes)
	{
	}
}
