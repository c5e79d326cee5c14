/*
 * Abstract XQuery-backed store over an XML:DB database whose collections lie under "/db/ima/". It
 * turns database resources into document ids, creates collections on demand by entity name, stores
 * DOM content and raw resources, and removes documents by id, by file name or by resource. Each
 * removal path can fire a "should remove" event before and a "removed" event after the resource is
 * gone, and can stamp the modification anchor through the base class. When DEV_USE_INDEX_FILE is
 * set, stores and removals also update a per-entity index.xml through XQuery update statements
 * sent to queryResourceSet.
 */
package managed_data;

import fad.cache.api.CacheCoordinator;
import fad.collection.Iterators;
import fad.collection.Sets;
import fad.util.io.Files;

import fusion.lang.Assert;
import fusion.lang.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/// a Persistent_store that is gaining access to the data through XQuery.
public abstract class Query_persistent_store extends Persistent_store_base implements XQueryService
{
	/**
	 * Encoding used for native XML handling within the model.
	 */
	private final String defaultEncoding = "ISO-8859-15";

	public String getDefaultEncoding()
	{return defaultEncoding;}

	// ----   PATH MAGIC   -----------------------------------------
	protected static String db_root_collection_path = "db";
	protected static String ima_root_collection_path = "ima";
	/**
	 * Built once from the two static names when the class is initialised, so later changes to them
	 * do not change it; its value is "/db/ima/".
	 */
	public static String root_path =
		"/" + db_root_collection_path + "/" + ima_root_collection_path + "/";


	protected Query_persistent_store(
		CacheCoordinator cacheCoordinator,
		ExecutorService executor_service)
	{
		super(cacheCoordinator, executor_service);
	}

	protected Query_persistent_store(
		CacheCoordinator cacheCoordinator,
		ExecutorService executor_service,
		String... entities)
	{
		super(cacheCoordinator, executor_service, entities);
	}

	public void remove_all_by_entity_name(String... entity_names)
		throws Managed_exception
	{
		// Duplicate names collapse into one set entry before the abstract Collection overload
		// runs.
		remove_all_by_entity_name(Sets.newHashSet(entity_names));
	}

	public abstract void remove_all_by_entity_name(Collection<String> entity_names)
		throws Managed_exception;


	/// store Managed_document to be retrieved later
	protected abstract void storeDocument(
		org.xmldb.api.base.Collection collection,
		Managed_document document,
		File_line file_line)
		throws Managed_exception;

	/// store Managed_document to be retrieved later
	public void store_xml_string(
		Managed_document_id id,
		String xml,
		File_line xmldb)
		throws Managed_exception
	{
		store_xml_string(id, xml, xmldb, true);
	}



	// ------------ FILTERING ------------------------------

	/// runs the given query; this base implementation returns null
	@Override
	public ResourceSet queryResourceSet(String infix) throws Managed_exception
	{
		return null;
	}


	@SuppressWarnings("unchecked")
	public <E> Iterator<E> xml_resource_iterator(ResourceSet rs)
		throws XMLDBException
	{
		// An empty set returns the shared empty iterator at once. Otherwise each computeNext call
		// pulls one resource and returns null once none remain; every element is cast unchecked to
		// the caller's E, so a wrong E fails only where an element is used.
		ResourceIterator resource_it = rs.getIterator();
		return (rs.getSize() == 0) ?
			Iterators.Iterator_base.emptyIterator() : new Iterators.Iterator_base<E>()
			{
				@Override
				protected E computeNext()
				{
					try
					{
						return resource_it.hasMoreResources() ? (E)resource_it.nextResource() : null;
					}
					catch ( XMLDBException e )
					{
						// computeNext cannot throw a checked exception, so database errors surface
						// as RuntimeException during iteration.
						throw new RuntimeException(e);
					}
				}
			};
	}

	/// @return number of documents satisfied key_match
	public abstract int getResourceCount(String key_id)
		throws Exception;


	/// loads the xml document for the given id; this base implementation returns null
	public XmlDocument load_xml_document(Managed_document_id id, Xml.DocumentType xml_doc_type)
		throws Managed_exception
	{
		return null;
	}


	/// @return XML_resource for the given id, or null if there is no such id
	public abstract XMLResource xml_resource(Managed_document_id id);


	/// @return the xml nodes returned by the given query
	@Override
	public abstract List<XML_node> queryDocuments(String infix) throws Managed_exception;


	public abstract XmlDocument load_fixture_xml_document(Managed_document_id id)
		throws Managed_exception;

	public static boolean valid_id_resource(Resource resource)
		throws XMLDBException
	{
		// A resource that is not an XMLResource throws ClassCastException; a null or empty
		// document id counts as invalid.
		String id_string = Strings.nullToEmpty(((XMLResource)resource).getDocumentId());
		return !id_string.isEmpty();
	}


// ------------ PING ------------------------------

	@SuppressWarnings("unchecked")
	public static <T extends Managed_document_id> Optional<T> xmldb_resource_to_id(
		Resource resource)
		throws Managed_exception
	{
		Assert.checkNotNull(resource, "getIdString(): ERROR database resource is null");
		try
		{
			if ( !valid_id_resource(resource) ) return Optional.empty();
			String id_string = ((XMLResource)resource).getDocumentId();
			String collection_name = resource.getParentCollection().getName();
			// root_path "/db/ima/" has length 8. For collection "/db/ima/Product/a" the next '/'
			// is at index 15, so root_collection_name is "Product"; "/db/ima/cache" has no further
			// slash and gives "cache". A collection name shorter than eight characters makes
			// substring throw.
			int root_path_index = root_path.length();
			int next_slash_index = collection_name.indexOf('/', root_path_index);
			String root_collection_name =
				next_slash_index != -1 ?
					collection_name.substring(root_path_index, next_slash_index)
					:
					collection_name.substring(root_path_index);

			boolean is_fixture = id_string.contains("fixture-");
			// By default the id is the collection path joined with the document id, e.g.
			// "/db/ima/Product/a/x.xml".
			String xmldb_resource_id = collection_name.concat("/").concat(id_string);

			// Fixtures and resources under the cache collection take their id from the content's
			// "id" attribute instead. Content without attributes yields an empty Optional, and a
			// missing "id" attribute keeps the path-based id.
			if ( is_fixture || "cache".equalsIgnoreCase(root_collection_name) )
			{
				NamedNodeMap attributes = ((XMLResource)resource).getContentAsDOM().getAttributes();
				if ( attributes == null )
				{
					// content has no attributes - ignore the document
					return Optional.empty();
				}
				final Node idNode = attributes.getNamedItem("id");
				if ( idNode != null )
				{
					xmldb_resource_id = idNode.getNodeValue();
				}
			}
			XMLDB_managed_document_id id = null;
			if ( xmldb_resource_id != null )
			{
				// Ids read from the database are marked as already stored, and flagged as fixtures
				// when the document id contains "fixture-".
				id = new XMLDB_managed_document_id(xmldb_resource_id);
				id.fixture = is_fixture;
				id.insertion_required(false);
			}

			return (Optional<T>)Optional.ofNullable(id);
		}
		catch ( Invalid_document_id_error invalid_id_error )
		{
			return Optional.empty();
		}
		catch ( XMLDBException e )
		{
			throw new Managed_exception(e);
		}
	}

	public final org.xmldb.api.base.Collection emplace_collection(String entity_name)
		throws Managed_exception
	{
		// "cache" in any letter case maps to the single "/db/ima/cache" collection; other names
		// keep their case.
		String lex_cacheEntityName = entity_name.equalsIgnoreCase("cache") ? "cache" : entity_name;
		String collection_path = root_path.concat(lex_cacheEntityName);
		return emplace_collection_by_path(collection_path);
	}

	/**
	 * Global mutable switch, read on every index call; while it is false, ensure_index and
	 * sync_index_entry return at once.
	 */
	public static boolean DEV_USE_INDEX_FILE = false;

	/// ensure that index exists for entity type
	protected void ensure_index(String entity_name)
	{
		if ( !DEV_USE_INDEX_FILE )
			return;

		String index_file = "/db/ima/" + entity_name + "/index.xml";
		// The query stores an empty <index/> as index.xml in the entity's collection only when
		// that document is not yet available. Failures go to debug and are otherwise ignored, so
		// indexing never fails the caller.
		String cond = "if (not(doc-available('" + index_file + "'))) " +
			"then   " +
			"xmldb:store('/db/ima/" + entity_name + "', 'index.xml', <index/>)" +
			"else ()";
		try
		{
			queryResourceSet(cond);
		}
		catch ( Exception e )
		{
			fad.util.Assert.debug(e);

		}
	}

	/// insert, replace or remove the index entry of the given document
	protected void sync_index_entry(
		Managed_document_id id,
		String lastChange,
		boolean remove)
	{
		if ( !DEV_USE_INDEX_FILE )
			return;

		String entity_name = id.entity_name();
		ensure_index(entity_name);

		String index_file = "doc('/db/ima/" + entity_name + "/index.xml')";

		// Each entry is a doc element carrying the id's string form in attribute i and the
		// last-change value in l.
		String new_elem = "<doc i='" + id + "' l='" + lastChange + "'/>";
		String old_elem = index_file + "/index/doc[@i = '" + id + "']";

		String query;

		// Removal deletes the matching entry; otherwise an existing entry is replaced and a
		// missing one is inserted under /index, so repeated stores leave one entry per id.
		if ( remove )
		{
			query = "update delete " + old_elem;
		}
		else
		{
			query = "if (" + old_elem + ")" +
				" then update replace " + old_elem +
				" with " + new_elem +
				" else update insert " + new_elem + " into " + index_file +
				"/index";

		}
		// queryResourceSet returns null in this class, so index statements take effect only where
		// it is overridden.
		try
		{
			queryResourceSet(query);
		}
		catch ( Exception e )
		{
			fad.util.Assert.debug(e);

		}
	}

	// ------------ PATH MAGIC ------------------------------

	/// a low level method, that does not affect any events
	public void store_xml_dom(String collection_name, String resource_name, Node dom_root)
		throws Managed_exception
	{
		try
		{
			// The collection is created if missing, and an existing resource of the same name is
			// overwritten rather than duplicated.
			org.xmldb.api.base.Collection collection = emplace_collection_by_path(collection_name);
			{
				XMLResource r = (XMLResource)collection.getResource(resource_name);
				if ( r == null )
					r = (XMLResource)collection.createResource(resource_name, XMLResource.RESOURCE_TYPE);
				r.setContentAsDOM(dom_root);
				// sync index
				if ( dom_root instanceof Element )
				{
					// The index takes the root's lastChange attribute, which is the empty string
					// when absent, and is updated before storeResource runs; a root that is not an
					// Element, such as a Document node, leaves the index unchanged.
					String last_change = ((Element)dom_root).getAttribute("lastChange");
					sync_index_entry(Managed_document_id.get(resource_name), last_change, false);
				}
				collection.storeResource(r);
			}
		}
		catch ( XMLDBException e )
		{
			// XMLDBException is passed on to the caller as Managed_exception.
			throw new Managed_exception(e);
		}
	}


	/// Return a handle to a collection with the given path,
	/// creating it if it does not exist.
	///
	/// @param collection_path path for the collection
	public abstract org.xmldb.api.base.Collection emplace_collection_by_path(String collection_path)
		throws Managed_exception;

	protected abstract org.xmldb.api.base.Collection emplaceCollection(Managed_document_id id)
		throws Managed_exception;

	protected void remove_resources(Collection<Managed_document_id> ids, boolean update_modification_anchor)
		throws Managed_exception, XMLDBException
	{
		for ( Managed_document_id id : ids )
		{
			// Fixture ids are skipped completely: no anchor update, no removal, no index change.
			// For any other id the anchor is stamped before its resource, looked up by file_name
			// in the id's collection, is removed.
			if ( id.is_fixture() )
			{
				continue;
			}

			if ( update_modification_anchor )
			{
				update_modification_anchor(Optional.of(id));
			}

			org.xmldb.api.base.Collection parent =
				emplaceCollection(id);
			Resource document_resource =
				parent.getResource(id.file_name());
			parent.removeResource(document_resource);
			sync_index_entry(id, null, true);
		}
	}

	public boolean remove_documents(Collection<Managed_document_id> document_ids,
		File_line xmldb,
		boolean update_modification_anchor,
		boolean fire_fequest_event)
		throws XMLDBException, Managed_exception
	{
		// One flag gates both events. An exception from remove_resources skips the "removed"
		// event, and every run that finishes returns true.
		if ( fire_fequest_event )
		{
			fireDocumentsShouldRemoved(document_ids);
		}

		remove_resources(document_ids,
			update_modification_anchor);

		if ( fire_fequest_event )
		{
			fireDocumentsRemoved(document_ids, xmldb);
		}
		return true;
	}


	public boolean remove_resource(Resource resource,
		File_line xmldb,
		boolean update_modification_anchor) throws XMLDBException, Managed_exception
	{
		return remove_resource(resource, xmldb, update_modification_anchor, true);
	}

	protected void remove_resource(
		org.xmldb.api.base.Collection collection,
		Optional<XMLDB_managed_document_id> opt_document_id,
		Resource resource,
		boolean update_modification_anchor)
		throws XMLDBException
	{
		// Removal comes first. The index entry is dropped only when an id was derived, but the
		// anchor is stamped even for an empty Optional, which still moves the store time and
		// counts a write.
		collection.removeResource(resource);
		if ( opt_document_id.isPresent() )
			sync_index_entry(opt_document_id.get(), null, true);
		if ( update_modification_anchor )
		{
			update_modification_anchor(opt_document_id);
		}
	}

	/// remove a resource using a XMLResource object
	/// throws Managed_exception if removing failed
	public boolean remove_resource(Resource resource,
		File_line xmldb,
		boolean update_modification_anchor,
		boolean fire_fequest_event
	) throws XMLDBException, Managed_exception
	{
		org.xmldb.api.base.Collection coll = resource.getParentCollection();
		// A resource with no parent collection returns false before any event fires.
		if ( coll == null )
			return false;

		Optional<XMLDB_managed_document_id> id = xmldb_resource_to_id(resource);

		// Listeners receive a one-element set, or an empty set when no id could be derived, e.g. a
		// fixture whose content has no attributes.
		Collection<Managed_document_id> ids =
			id.isPresent() ?
				Sets.newHashSet(id.get())
				:
				Collections.<Managed_document_id>emptySet();

		if ( fire_fequest_event )
		{
			fireDocumentsShouldRemoved(ids);
		}

		remove_resource(coll, id, resource, update_modification_anchor);

		if ( fire_fequest_event )
		{
			fireDocumentsRemoved(ids, xmldb);
		}
		return true;
	}


	/// remove the given document
	/// return true if document removed false otherwise
	/// @throws Managed_exception if removing fails
	protected boolean remove_document(
		org.xmldb.api.base.Collection xml_resources,
		String file_name,
		File_line xmldb,
		boolean modify_anchor,
		boolean fire_fequest_event)
		throws Managed_exception
	{
		try
		{
			Resource resource = xml_resources.getResource(file_name);
			// A missing file returns false without events or an anchor update.
			if ( resource == null )
				return false;// not found

			return remove_resource(resource, xmldb, modify_anchor, fire_fequest_event);
		}
		catch ( XMLDBException e )
		{
			throw new Managed_exception(e);
		}
	}

	public boolean remove_document(Managed_document document,
		File_line xmldb,
		boolean update_modification_anchor)
		throws Managed_exception
	{
		return remove_document(document.id(), xmldb, update_modification_anchor);
	}

	/// Removes the given Managed_document from the back-end resource collection
	@Override
	public boolean remove_document(Managed_document document, File_line xmldb)
		throws Managed_exception
	{
		// Removal by document always stamps the modification anchor.
		return remove_document(document,
			xmldb,
			true);
	}

	/// Removes the given Managed_document from the back-end resource collection
	@Override
	public boolean remove_document(Managed_document_id doc_id, File_line xmldb,
		boolean update_modification_anchor)
		throws Managed_exception
	{
		return remove_document(doc_id, xmldb, update_modification_anchor, true);
	}

	/// Removes the given Managed_document from the back-end resource collection
	public boolean remove_document(Managed_document_id doc_id,
		File_line xmldb,
		boolean update_modification_anchor,
		boolean fire_fequest_event)
		throws Managed_exception

	{
		// Fixture ids return false before any event or collection lookup.
		if ( doc_id.is_fixture() )
			return false;

		// The file is looked up in the document's own collection, e.g. "Product/a/b".
		return remove_document(emplaceCollection(doc_id),
			doc_id.file_name(),
			xmldb,
			update_modification_anchor,
			fire_fequest_event);
	}





	/// ensure that all needed collections exist before searching in it
	protected <E> void emplace_collections(Managed_fetch_request<E> request)
		throws Managed_exception
	{
		for ( Managed_configuration config : request.getEntities() )
			emplace_collection(config.entity_base_name());
	}


	public abstract org.xmldb.api.base.Collection root_collection()
		throws Managed_exception;



	/// clears the query cache when a fixture has been written
	protected void on_write_fixture(String collection_name)
	{
		// The collection name is not used; any fixture write clears the whole cache.
		clear_cache();
	}

	/// stores the resource and clears the cache if it is a fixture
	public void store_xml_resource(
		org.xmldb.api.base.Collection collection,
		XMLResource resource)
		throws Managed_exception
	{
		String entity_Name = "";
		String entity_path = "";
		try
		{
			String collection_name = collection.getName();
			// The base collection name is the text after the last '/', e.g. "Product" for
			// "/db/ima/Product". The cache is cleared only after storeResource succeeds.
			String base_collection_name =
				collection_name.substring(collection_name.lastIndexOf('/') + 1);
			// a fixture resource carries the name of its collection
			boolean is_fixture = Files.getBaseName(resource.getDocumentId()).equalsIgnoreCase(base_collection_name);
			collection.storeResource(resource);
			if ( is_fixture )
				on_write_fixture(base_collection_name);
		}
		catch ( XMLDBException e )
		{
			throw new Managed_exception(e);
		}
	}

	public void clear() throws Exception
	{
	}

	public void close() throws Managed_exception
	{
	}

	public XMLDB_persistent_store asXMLDB()
	{
		// Works only when the concrete store is an XMLDB_persistent_store; otherwise the cast
		// throws ClassCastException.
		return (XMLDB_persistent_store)this;
	}

	public XQueryService getXQueryService()
	{
		return this;
	}

	public abstract void store_xml_string(
		Managed_document_id id,
		String xml,
		File_line file_line,
		boolean update_modification_anchor)
		throws Managed_exception;

	public abstract void store_xml_string(
		Managed_document_id id,
		String xml,
		File_line file_line,
		boolean update_modification_anchor,
		boolean fire_fequest_event)
		throws Managed_exception;


	public abstract void store_xml_string(
		Managed_document_id id,
		String xml,
		File_line file_line,
		boolean update_modification_anchor,
		boolean fire_fequest_event,
		boolean fire_store_event)
		throws Managed_exception;


	public abstract void clear_cache();

}
