/*
 * Records local changes to synchronizable documents as log entries, each stored as an XML resource
 * in the store's Log collection and indexed in memory by document id. The class listens to the
 * persistent store. Before a deletion it caches each document's description and references, plus
 * revision numbers for Document entities. After a deletion or a store it logs a delete, insert or
 * update operation, unless the id is in stored_remote_id_set, in which case that mark is removed
 * and nothing is logged. A new operation is merged into the document's existing entry through
 * Operation.to, and when the merge gives nothing the entry is removed. log_items reads the stored
 * entries back into items built by the caller.
 */
package ima.sync;

import fad.collection.Lists;
import fad.util.Assert;
import fad.xml.db.IDADatabase;

import fusion.lang.Strings;

import ima.sync.log.Delete_operation;
import ima.sync.log.Insert_operation;
import ima.sync.log.Operation;
import ima.sync.log.Update_operation;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import galteza.collection.AbstractIterator;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Persistent_store_event_listener;
import managed_data.Query_persistent_store;
import managed_data.XMLDB_persistent_store;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_node;

public class IMA_sync_xmldb_log_mgr extends IMA_sync_log_mgr implements Persistent_store_event_listener {

	/**
	 * In-memory index from document id to its current log entry; the constructor, log, store and
	 * remove keep it in step with the stored resources.
	 */
	private final Map<Managed_document_id, Log_entry> document_to_log_entry = new HashMap<>();
    private final Ima_sync_conflict_mgr conflict_mgr;
    
	/**
	 * Registers as a store listener, then compacts the stored log. Entries are read oldest first,
	 * and when a document already has a kept entry, keep_latest_log_entry merges the newer one
	 * into it. Example: an insert at time 1 and an update at time 2 for one document. If the
	 * insert merges with the update, the older resource is removed and the newer one is stored
	 * with the merged operation. Otherwise the newer resource is removed and the older entry stays
	 * indexed unchanged.
	 */
	IMA_sync_xmldb_log_mgr(Managed_context ctx) throws Managed_exception {
		super((Query_persistent_store) ctx.getDefaultPersistentStore());
		conflict_mgr = new Ima_sync_conflict_mgr(ctx);
		persistent_store().register(this);

		Map<Managed_document_id, Exist_db_log_entry> kept_entries = new HashMap<>();
		for (Exist_db_log_entry e : log_entries_by_time()) {
			Exist_db_log_entry prev;
			if (null != (prev = kept_entries.get(e.document_id())) && !keep_latest_log_entry(e, prev)) {
				document_to_log_entry.put(prev.document_id(), prev);
				continue;
			}
			document_to_log_entry.put(e.document_id(), e);
			kept_entries.put(e.document_id(), e);
		}
	}

	@Override
	protected void on_start_session() {
		super.on_start_session();
	}

	@Override
	public void clear() {
		try {
			// Deletes every Log resource from the store, then empties the index; a store failure
			// is rethrown unchecked.
			persistent_store().remove_all_by_entity_name("Log");
			document_to_log_entry.clear();
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
		document_to_log_entry.clear();
	}

	/**
	 * Returns true when the newer entry survives with the merged operation, false when the older
	 * entry keeps its unchanged operation and the newer resource is removed.
	 */
	private boolean keep_latest_log_entry(Exist_db_log_entry now, Exist_db_log_entry prev) throws Managed_exception {
		boolean keep;

		if (prev.operation(now.operation())) {
			prev.remove(); // delete the "older" one...
			// The merge above stored its result on prev; it is copied to now so that the surviving
			// newer resource holds it.
			now.operation = prev.operation;
			now.store();
			keep = true;
		} else {
			now.remove(); // delete the "newer" one...
			keep = false;
		}
		return keep;
	}

	/**
	 * Queries the Log collection ordered by the time attribute ascending, which the constructor
	 * relies on to merge later entries into earlier ones. The iterator is lazy: each resource is
	 * parsed when reached. An entry whose document id is null, as with an unknown root element, is
	 * removed from the store and skipped. Parse errors surface as RuntimeException during
	 * iteration.
	 */
	private Iterable<Exist_db_log_entry> log_entries_by_time() throws Managed_exception {
		String xquery = "for $r in collection('ima/Log')/* order by $r/@time ascending return $r";
		try {
			ResourceSet result = persistent_store().queryResourceSet(xquery);
			final Iterator it = persistent_store().xml_resource_iterator(result);
			return new AbstractIterator<Exist_db_log_entry>() {
				@Override
				protected Exist_db_log_entry computeNext() {
					while (it.hasNext())
						try {
							Exist_db_log_entry e = new Exist_db_log_entry((XMLResource) it.next());
							if (e.document_id() == null)
								e.remove();
							else
								return e;
						} catch (XMLDBException | Managed_exception | org.xml.sax.SAXException e1) {
							throw new RuntimeException(e1);
						}
					return null;
				}
			};
		} catch (XMLDBException xmldb) {
			throw new Managed_exception(xmldb);
		}
	}

	private Collection log_xmldb_collection() throws Managed_exception {
		// Every log read and write gets the Log collection through emplace_collection.
		return persistent_store().emplace_collection("Log");
	}

	private final Map<Managed_document_id, Log_item> log_items_per_sync_session = new LinkedHashMap<>();

	/**
	 * Only ids not flagged as removed items and whose entity name is in the sync list are logged.
	 * A Config document with document id RSS is excluded even though Config is listed.
	 */
	protected boolean should_id_synchronize(Managed_document_id id) {
		if(Managed_document_sync_source.isRemovedItem(id.absolute_id())) {
			return false;
		}
		String entity_type = id.entity_name();
		if(Managed_document_sync_source.entitiyNamesToSynchronize.contains(entity_type)) {
			switch( entity_type ) {
				case "Config":
					return !"RSS".equals(id.document_id());
				default:
					return true;
			}
		}
		return false;
	}
	
	@Deprecated
	protected boolean isTypeMatching(Managed_document doc) {
		return should_id_synchronize(doc.id());
	}

	/**
	 * An id marked in stored_remote_id_set has its mark removed and is not logged. Otherwise a
	 * delete operation is logged with the description and references cached by
	 * on_documents_should_deleted, and both are removed from the caches. Map.remove yields null
	 * when nothing was cached.
	 */
	private void document_removed(Managed_document_id id, File_line context) {

		if (should_id_synchronize(id)) {
			if (stored_remote_id_set.remove(id))
				return;
			log(new Delete_operation(id, id_to_description.remove(id), context, id_to_references.remove(id)));
			try {
				// remove a pending conflict for this document
				if (conflict_mgr.hasConflictItem(id.absolute_id())) {
					// The Conflict resource name is found by querying Conflict documents whose
					// LocalDocument id attribute matches. Any exception in this lookup or the
					// removal is only passed to Assert.debug.
					String documentNameInLog = getLogId(getBaseCollection() + "Conflict", "/Conflict/LocalDocument", id.absolute_id());
					Managed_document
										.remove(
												Managed_document_id
													.get(
															getBaseCollection() + "Conflict/" + documentNameInLog
														), File_line
																	.file_line("log_mgr"));
				}
			} catch (Exception e) { Assert.debug(e); }
		}
	}

	/**
	 * Filled before a deletion and consumed when the delete is logged, so the delete entry carries
	 * values from the document as it was before removal.
	 */
	private final Map<Managed_document_id, String> id_to_description = new HashMap<>();
	private final Map<Managed_document_id, Lists.ImmutableList<Managed_document_id>> id_to_references = new HashMap<>();

	/**
	 * Per id, the set of revision attributes found under /Document/Revisions/Revision before
	 * deletion; repeated revisions collapse in the set.
	 */
	private final Map<Managed_document_id, Set<String>> id_to_revisions = new HashMap<>();

	/**
	 * Runs before deletion. Each id not marked as remote is loaded in TRANSIENT state to cache its
	 * description and references. A Document entity is then turned RICH so its Revision elements
	 * can be read by XPath. A load failure aborts the loop with RuntimeException.
	 */
	@Override
	public void on_documents_should_deleted(java.util.Collection<Managed_document_id> ids) {
		for (Managed_document_id id : ids) {
			Managed_document doc = new Managed_document(id);
			if (stored_remote_id_set.contains(id))
				continue;

			try {
				id.persistent_store().load(id, doc, Managed_document.StateType.TRANSIENT);
				id_to_description.put(id, doc.description());
				id_to_references.put(id, doc.references());

				switch (id.entity_name()) {
				case "Document":
					doc.turn_into(Managed_document.StateType.RICH);
					for (XML_node n : doc.xpath("/Document/Revisions/Revision")) {
						String revision = ((XML_element) n).attr_val("revision");
						Set<String> revisions;
						if ((revisions = id_to_revisions.get(id)) == null)
							id_to_revisions.put(id, revisions = new HashSet<>());
						revisions.add(revision);
					}
					break;
				}
			} catch (Managed_exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void on_documents_deleted(java.util.Collection<Managed_document_id> ids, File_line context) {
		for (Managed_document_id id : ids)
			document_removed(id, context);
	}	

	protected String getLogId(String collectionName, String xPath, String documentId) {
		IDADatabase.instance().getPersistentStore();
		String query = "collection('" + collectionName + "')" + xPath + "[@id='" + String.valueOf(documentId).replace("'", "''") + "']"; 
		return IDADatabase.instance().getDocumentName(query);
	}
	
	@Override
	public void on_document_stored(Managed_document_id id, File_line context, boolean new_insert) {
		try {
			// Because the sync check comes first, an id that is not synchronized leaves any mark
			// in stored_remote_id_set in place. For other ids a present mark is removed instead of
			// logging, and new_insert picks insert or update.
			if (!should_id_synchronize(id) || stored_remote_id_set.remove(id))
				return;
			log(id,context, new_insert? OperationType.Insert: OperationType.Update);
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public void documentTypesRemoved(java.util.Collection<String> documentTypes) {
	}

	/**
	 * Expects an XMLResource; any other source fails the cast with ClassCastException.
	 */
	@Override
	public Log_entry create_log_entry(Object source) throws XMLDBException, Managed_exception, SAXException {
		return new Exist_db_log_entry((XMLResource) source);
	}
	
	/**
	 * A log entry whose resource is empty until store creates one when it is built from an
	 * operation, and present when it is read from the store. The held Operation supplies the
	 * document id, description, context and references.
	 */
	private class Exist_db_log_entry implements Log_entry {

		protected Exist_db_log_entry(Operation e) {
			operation = e;
			resource = Optional.empty();
		}

		/**
		 * The root element's local name picks insert, delete or update, and its doc attribute
		 * gives the document id. A Context child gives the file position, with a missing or
		 * non-numeric line_num read as 0. A References child gives the referenced ids, and only
		 * delete uses them and the description. An unknown root name removes the resource from its
		 * collection and leaves the operation null.
		 */
		protected Exist_db_log_entry(XMLResource r) throws XMLDBException, Managed_exception, SAXException {
			resource = Optional.of(r);
			XmlDocument doc;

			doc = XMLDB_persistent_store.sax_parse_as_tiny_dom(r);
			java.util.Collection<Managed_document_id> managed_document_ids = new HashSet<>();
			
			File_line context = File_line.file_line();
			Managed_document_id documentId = 
					Managed_document_id.get( doc.getRootElement().attr_val("doc"));
			String description = doc.getRootElement().attr_val("description");
			String type = doc.getRootElement().getLocalName();
			
			for (XML_element child_element : doc.getRootElement().child_elements()) {
				if (child_element.getName().equals("Context")) {
					String descript = child_element.attr_val("description");
					String file = child_element.attr_val("path_to_file");
					int line_num;
					try {
						line_num = Integer.parseInt(child_element.attr_val("line_num"));
					} catch (Exception empty_linenum_tag) {
						line_num = 0;
					}
					context = File_line.file_line(descript, file, line_num);
				}

				if (child_element.getName().equals("References")) {
					for (XML_element ref: child_element.child_elements()) {
						String refid = ref.attr_val("id");
						managed_document_ids.add(new Managed_document_id(refid));
					}
				}
				
			}
			
			switch (type) {
			case "insert":
				operation = new Insert_operation(documentId, context);
				break;
			case "delete":
				operation = new Delete_operation(documentId, description, context, Lists.immutableListOf(managed_document_ids));
				break;
			case "update":
				operation = new Update_operation(documentId, context);
				break;
			default: {
				r.getParentCollection().removeResource(r);
				Assert.debug("Exist_db_log_entry: invalid xml resource: " + type);
			}
			}

		}

		private Optional<XMLResource> resource;

		private Operation operation;

		@Override
		public Managed_document_id document_id() {
			// Null while the operation is unset, which log_entries_by_time uses to drop unreadable
			// entries.
			return operation == null ? null : operation.document_id();
		}

		@Override
		public Managed_document_id id() {
			try {
				// Requires the entry to have a resource, that is, to have been read from or
				// written to the store; otherwise Optional.get throws.
				return XMLDB_persistent_store.xmldb_resource_to_id(resource.get()).get();
			} catch (Managed_exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean operation(Operation e) throws Managed_exception {
			Optional<Operation> op = (Optional) operation.to(e);
			if (!op.isPresent())
				return false;
			operation = op.get();
			return true;
		}

		@Override
		public Operation operation() {
			return operation;
		}

		@Override
		public String description() {
			return operation.description();
		}

		@Override
		public File_line context() {
			return operation.context();
		}

		@Override
		public Lists.ImmutableList<Managed_document_id> references() {
			return operation.references();
		}

		@Override
		public void store() throws Managed_exception {
			persistent_store().acquire_write();
			try {
				Collection collection = log_xmldb_collection();
				XMLResource resource = emplace_resource();
				ContentHandler content_handler = resource.setContentAsSAX();
				XMLReader xml_reader = Xml.create_xml_reader();
				xml_reader.setContentHandler(content_handler);
				xml_reader.parse(new InputSource(new StringReader(operation.toXml())));
				collection.storeResource(resource);
				document_to_log_entry.put(document_id(), this);
			} catch (XMLDBException | SAXException | IOException e) {
				throw new Managed_exception(e);
			} finally {
				persistent_store().release_write();
			}
		}

		/**
		 * Creates the resource once, with a fresh id from the collection, so later stores
		 * overwrite that same resource.
		 */
		private XMLResource emplace_resource() throws Managed_exception, XMLDBException {
			if (!resource.isPresent()) {
				Collection collection = log_xmldb_collection();
				String id = collection.createId();
				collection.getResourceCount();
				resource = Optional.of((XMLResource) collection.createResource(id, "XMLResource"));
			}
			return resource.get();
		}

		@Override
		public void remove() {
			try {
				if (resource.isPresent())
					persistent_store().remove_resource(resource.get(), File_line.file_line("log_mgr"), false);
				document_to_log_entry.remove(document_id());
			} catch (Exception e) {
				Assert.debug("Could not remove log entry %s", resource);
			}
		}
	} // Exist_db_log_entry

	@Override
	public XMLDB_persistent_store persistent_store() {
		return (XMLDB_persistent_store) super.persistent_store();
	}

	/**
	 * Each document has at most one indexed entry. An existing entry is merged with op and stored
	 * again, or removed when the merge gives nothing. Without an entry, a new one is created and
	 * stored. Any failure is rethrown as RuntimeException.
	 */
	@Override
	public void log(Operation op) {
		try {
			Optional<Log_entry> curr_log = existing_log_entry(op.document_id());
			if (curr_log.isPresent()) {
				if (curr_log.get().operation(op))
					curr_log.get().store();
				else
					curr_log.get().remove();
			} else {
				Optional<Log_entry> log_entry = Optional.of(new Exist_db_log_entry(op));
				log_entry.get().store();
				document_to_log_entry.put(op.document_id(), log_entry.get());
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	@Override
	public Optional<Log_entry> existing_log_entry(Managed_document_id id) {
		return Optional.ofNullable(document_to_log_entry.get(id));
	}

	@Override
	public int log_item_count() {
		try {
			// Counts the stored resources in the Log collection rather than the in-memory index.
			return log_xmldb_collection().listResources().length;
		} catch (XMLDBException | Managed_exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <E extends Log_item> java.util.Collection<E> log_items(LogFactory<E> log_factory) {
		final XMLDB_persistent_store store = persistent_store();
		try {
		java.util.Collection<Managed_document_id> reference_ids;

			final Collection _log_collection = store.emplace_collection("Log");
			final String[] resources = _log_collection.listResources();
			List<E> result = new ArrayList<>();
			for (String name : resources) {
				final XMLResource r = (XMLResource) _log_collection.getResource(name);
				final XML_element e_log = new JAXP_node(r.getContentAsDOM()).getRootElement();
				final String e_name = e_log.getLocalName();
				final Optional<Managed_document_id> resource_id = XMLDB_persistent_store
						.xmldb_resource_to_id(r);
				final String doc = Strings.nullToEmpty(e_log.attr_val("doc"));
				// A missing doc attribute reads as empty, and such a resource is removed from its
				// collection and skipped.
				if (doc.isEmpty()) { r.getParentCollection().removeResource(r); continue; }
				final Managed_document_id doc_id = Managed_document_id.get(doc);
				// For a document that still needs insertion, only delete entries are kept; other
				// entries are deleted from the store, and from the entries in memory.
				if (persistent_store().insertion_required(doc_id) && !"delete".equals(e_name)) {
					r.getParentCollection().removeResource(r);
					document_to_log_entry.remove(doc_id);
					continue;
				}
				
				final String description = galteza.text.Strings.nullToEmpty(e_log.attr_val("description"));
				File_line context = File_line.file_line();
				reference_ids = new HashSet<Managed_document_id>();	
				for (XML_element e: e_log.child_elements()) {
					if (e.getName().equals("Context")) {
						String descript = e.attr_val("description");
						String file = e.attr_val("path_to_file");
						int line_num;
						try {
							line_num = Integer.parseInt(e.attr_val("line_num"));
						}catch (Exception exception) {line_num = 0 ;}
						context = File_line.file_line(descript, file, line_num);
					}
					if (e.getName().equals("References")) {
						for (XML_element child_e: e.child_elements() ) {
							String id = child_e.attr_val("id");
							reference_ids.add(new Managed_document_id(id));
						}
					}
				}

				final Log_item.LogItemType log_item_type;
				// Unlike the entry constructor, an unknown root name here aborts the whole read
				// with IllegalStateException instead of removing the resource.
				switch (e_log.getLocalName()) {
					case "update":
						log_item_type = Log_item.LogItemType.UPDATE;
						break;
					case "delete":
						log_item_type = Log_item.LogItemType.DELETE;
						break;
					case "insert":
						log_item_type = Log_item.LogItemType.INSERT;
						break;
					default:
						throw new IllegalStateException();
				}

				// resource_id.get() requires the store to map each listed resource to an id; the
				// factory may decline an item by returning empty.
				Optional<E> _item = log_factory.log(resource_id.get(), doc_id, log_item_type, description, context, Lists.immutableListOf(reference_ids));
				
				if (_item.isPresent())
					result.add(_item.get());
			}
			return result;
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		} catch (XMLDBException e) {
			throw new RuntimeException(new Managed_exception(e));
		}
	}
}
