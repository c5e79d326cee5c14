package managed_data;

import core.Event_bus;

import fad.cache.api.CacheCoordinator;

import java.util.Set;

/// A place where managed documents are kept: it hands out ids, stores, loads, refreshes and
/// removes documents, and runs fetch requests. Listeners registered on it hear of stores and
/// removals.
public interface Persistent_store extends Event_bus<Persistent_store_event_listener>
{
	/// a new id for a document of the given entity
	Managed_document_id createId(String entity_name) throws Managed_exception;

	/// true if the document with the given id does not exist yet in this store
	boolean insertion_required(Managed_document_id id) throws Managed_exception;

	boolean is_fixture(Managed_document_id id) throws Managed_exception;

	void store(Managed_document document, File_line file_line) throws Managed_exception;

	/// loads the document with the given id into the given document (or a new one when it is
	/// null); null if there is no such document
	<E extends Managed_document> E load(Managed_document_id id, E document,
		Managed_document.StateType requested_state) throws Managed_exception;

	<E extends Managed_document> E load(Managed_document.StateType requested_state,
		Managed_document_id id) throws Managed_exception;

	/// reloads the document from the store in the requested state; by default it is loaded again
	/// into itself, false when the store no longer holds it
	default boolean refresh(Managed_document document, Managed_document.StateType requested_state)
		throws Managed_exception
	{
		return load(document.id(), document, requested_state) != null;
	}

	boolean remove_document(Managed_document document, File_line file_line)
		throws Managed_exception;

	boolean remove_document(Managed_document_id id, File_line file_line,
		boolean update_modification_anchor) throws Managed_exception;

	default boolean remove_document(Managed_document_id id, File_line file_line)
		throws Managed_exception
	{
		return remove_document(id, file_line, true);
	}

	<E> Fetch_request_result<E> execute(Managed_fetch_request<E> request) throws Managed_exception;

	Fetch_request_iterator_base iterator(Managed_fetch_request<Managed_document_id> request)
		throws Managed_exception;

	/// number of documents of the given entity
	int documentCount(String entity_name) throws Managed_exception;

	/// the stored XML text of the document with the given id, or null
	String xml_string(String id) throws Managed_exception;

	<E extends Managed_document> E create(Managed_document_id id,
		Managed_configuration configuration, Managed_document document) throws Managed_exception;

	/// a new document of the given configuration with a new id of this store
	default <E extends Managed_document> E create(Managed_configuration configuration,
		Managed_document document) throws Managed_exception
	{
		return create(createId(configuration.entity_base_name()), configuration, document);
	}

	default <E extends Managed_document> E create(Managed_configuration configuration)
		throws Managed_exception
	{
		return create(configuration, null);
	}

	/// date in ms of the last change
	long modification_anchor();

	long getReadAccessCount();

	long getWriteAccessCount();

	Set<String> getEntityNames();

	void setIdPrefix(String id_prefix);

	String getIdPrefix();

	CacheCoordinator getCacheCoordinator();

	default boolean isXMLDB()
	{
		return this instanceof XMLDB_persistent_store;
	}

	default boolean isSQLDB()
	{
		return this instanceof SQLDB_persistent_store;
	}
}
