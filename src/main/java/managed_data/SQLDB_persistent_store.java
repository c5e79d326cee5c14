/*
 * Keeps all documents in a single SQL table, one row per document keyed by its absolute path;
 * collections exist only as prefixes of that key. read_row, write_row, delete_row, count_rows and
 * list_names are the JDBC primitives that the collection, resource, query and document methods
 * build on. Query results are read completely into memory and wrapped as resources in a
 * list-backed result set. Fetch iterators load their matching ids on first use. One connection is
 * opened on demand and reopened whenever it is found closed.
 */
package managed_data;

import fad.cache.impl.LocalCacheCoordinator;
import fad.util.SystemUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_document;

/**
 * The store of the SQL mode (-Dima.is-sql=true): every document is a row of the table
 * BSW.T_IMA_Db (Id = the document's absolute id such as "/db/ima/Person/p1.xml", XmlData = its
 * XML text, LastChange = the time of the last write), reached through JDBC. The connection is
 * named by the system properties ima.sql.url, ima.sql.user and ima.sql.password (the JDBC driver
 * must be on the class path). Queries are SQL: a full SELECT, or a fragment (WHERE ..., ORDER BY
 * ...) that follows "SELECT Id, XmlData FROM BSW.T_IMA_Db".
 */
public class SQLDB_persistent_store extends Query_persistent_store
{
	public static final String TABLE = "BSW.T_IMA_Db";
	/**
	 * Ends with a space so that sql() can append a fragment such as "WHERE ..." directly.
	 */
	private static final String SELECT = "SELECT Id, XmlData FROM " + TABLE + " ";
	/**
	 * The device id is kept in the table like a document, under this path, and read and written
	 * through read_row and write_row.
	 */
	private static final String DEVICE_ID_PATH = "/db/ima/cache/deviceid.xml";

	/**
	 * Shared by every statement of this store; opened by connection() and closed by close().
	 */
	private Connection connection;

	/// a row of the table
	static final class Row
	{
		final String xml;
		final Date last_change;

		Row(String xml, Date last_change)
		{
			this.xml = xml;
			this.last_change = last_change;
		}
	}

	public SQLDB_persistent_store(LocalCacheCoordinator cacheCoordinator, ExecutorService executor_service)
	{
		super(cacheCoordinator, executor_service);
	}

	// ---- JDBC -----------------------------------------------------------------------------

	protected synchronized Connection connection() throws SQLException
	{
		// Opens on first use and again after close(); synchronized so that concurrent callers
		// share one connection instead of each opening their own.
		if ( connection == null || connection.isClosed() )
		{
			String url = System.getProperty("ima.sql.url");
			// Without a URL, the method fails before DriverManager is tried; a missing user or
			// password is passed on as null.
			if ( url == null )
				throw new SQLException("SQL mode: system property ima.sql.url (JDBC URL) is not set");
			connection = DriverManager.getConnection(url, System.getProperty("ima.sql.user"),
				System.getProperty("ima.sql.password"));
		}
		return connection;
	}

	private static XMLDBException xmldb_error(SQLException e)
	{
		// Keeps the SQLException as the cause, so the XML:DB-style methods can report JDBC
		// failures as XMLDBException.
		return new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
	}

	Row read_row(String path)
	{
		try ( PreparedStatement statement = connection().prepareStatement(
			"SELECT XmlData, LastChange FROM " + TABLE + " WHERE Id = ?") )
		{
			statement.setString(1, path);
			try ( ResultSet rs = statement.executeQuery() )
			{
				readAccessCount++;
				// Null when no row has this Id. A read is counted for each query run, even when no
				// row is found; SQL errors surface as unchecked exceptions.
				return rs.next() ? new Row(rs.getString(1), rs.getTimestamp(2)) : null;
			}
		}
		catch ( SQLException e )
		{
			throw new RuntimeException(e);
		}
	}

	/// writes the row (update, or insert when it is new); the time of the write
	Date write_row(String path, String xml) throws XMLDBException
	{
		// A single timestamp is used for the update or the insert and for the return value, so the
		// stored LastChange equals what the caller gets back.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try
		{
			int updated;
			try ( PreparedStatement update = connection().prepareStatement(
				"UPDATE " + TABLE + " SET XmlData = ?, LastChange = ? WHERE Id = ?") )
			{
				update.setString(1, xml);
				update.setTimestamp(2, now);
				update.setString(3, path);
				updated = update.executeUpdate();
			}
			// An update count of zero means no row had this Id yet, so the row is inserted
			// instead.
			if ( updated == 0 )
			{
				try ( PreparedStatement insert = connection().prepareStatement(
					"INSERT INTO " + TABLE + " (Id, XmlData, LastChange) VALUES (?, ?, ?)") )
				{
					insert.setString(1, path);
					insert.setString(2, xml);
					insert.setTimestamp(3, now);
					insert.executeUpdate();
				}
			}
			// Counted once per write, whether it was an update or an insert.
			writeAccessCount++;
			return now;
		}
		catch ( SQLException e )
		{
			throw xmldb_error(e);
		}
	}

	boolean delete_row(String path) throws XMLDBException
	{
		try ( PreparedStatement statement = connection().prepareStatement("DELETE FROM " + TABLE + " WHERE Id = ?") )
		{
			statement.setString(1, path);
			// True only if a row was deleted; false when no row had that Id.
			return statement.executeUpdate() > 0;
		}
		catch ( SQLException e )
		{
			throw xmldb_error(e);
		}
	}

	int count_rows(String prefix)
	{
		try ( PreparedStatement statement = connection().prepareStatement(
			"SELECT COUNT(*) FROM " + TABLE + " WHERE Id LIKE ? ESCAPE '!'") )
		{
			// Counts every row below the prefix, at any depth.
			statement.setString(1, like_prefix(prefix));
			try ( ResultSet rs = statement.executeQuery() )
			{
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
		catch ( SQLException e )
		{
			throw new RuntimeException(e);
		}
	}

	private static String like_prefix(String prefix)
	{
		// Makes the prefix match literally under ESCAPE '!' and then appends %. "!" is doubled
		// first, so the escapes added after it are not doubled again. For example,
		// "/db/ima/my_type/" becomes "/db/ima/my!_type/%", so "_" no longer matches any single
		// character.
		return prefix.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
	}

	/// the names of the rows directly in the collection, or of its child collections
	List<String> list_names(String collection_path, boolean collections) throws XMLDBException
	{
		// The trailing slash keeps "/db/ima/Person" from also matching Ids under
		// "/db/ima/Persons/".
		String prefix = collection_path + "/";
		// Each row in a child collection yields that collection's name again; the set keeps each
		// name once, in the ORDER BY Id order.
		Set<String> names = new LinkedHashSet<>();
		try ( PreparedStatement statement = connection().prepareStatement(
			"SELECT Id FROM " + TABLE + " WHERE Id LIKE ? ESCAPE '!' ORDER BY Id") )
		{
			statement.setString(1, like_prefix(prefix));
			try ( ResultSet rs = statement.executeQuery() )
			{
				while ( rs.next() )
				{
					// The Id below the collection: with the prefix "/db/ima/",
					// "/db/ima/Person/p1.xml" leaves "Person/p1.xml".
					String rest = rs.getString(1).substring(prefix.length());
					int slash = rest.indexOf('/');
					// With a slash, only the first segment is taken, as a child collection
					// ("Person"); without one, the rest is a resource name ("p1.xml"). A rest that
					// begins with "/" goes into neither list.
					if ( collections && slash > 0 )
						names.add(rest.substring(0, slash));
					else if ( !collections && slash < 0 )
						names.add(rest);
				}
			}
		}
		catch ( SQLException e )
		{
			throw xmldb_error(e);
		}
		return new ArrayList<>(names);
	}

	// ---- collections and resources ----------------------------------------------------------

	@Override
	public SQLXMLCollection root_collection()
	{
		SQLXMLCollection db = new SQLXMLCollection(this, "/" + db_root_collection_path, null);
		// The root collection's parent is a collection for "/" + db_root_collection_path, and that
		// one has no parent.
		return new SQLXMLCollection(this, root_path, db);
	}

	@Override
	public SQLXMLCollection emplace_collection_by_path(String collection_path)
	{
		// A path starting with "/db" is taken as absolute; any other path is appended to
		// root_path. Each call builds a new collection object without a parent.
		String path = collection_path.startsWith("/db") ? collection_path : root_path + collection_path;
		return new SQLXMLCollection(this, path, null);
	}

	@Override
	protected SQLXMLCollection emplaceCollection(Managed_document_id id)
	{
		String absolute_id = id.absolute_id();
		// The collection path is the absolute id up to its last "/": "/db/ima/Person/p1.xml" gives
		// "/db/ima/Person".
		return emplace_collection_by_path(absolute_id.substring(0, absolute_id.lastIndexOf('/')));
	}

	@Override
	public XMLResource xml_resource(Managed_document_id id)
	{
		// An id without an entity name has no collection, so no resource is returned, and
		// insertion_required then reports true.
		if ( !id.hasEntityName() )
			return null;
		return emplaceCollection(id).getResource(id.file_name());
	}

	/// the names of the documents of the entity collection
	public Iterable<String> listResources(String entity_name) throws XMLDBException
	{
		try
		{
			return java.util.Arrays.asList(emplace_collection(entity_name).listResources());
		}
		catch ( Managed_exception e )
		{
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	public static Tiny_document sax_parse_as_tiny_dom(SQLXMLResource resource)
		throws SAXException, ParserConfigurationException
	{
		try
		{
			return XMLDB_persistent_store.sax_parse_as_tiny_dom(resource);
		}
		catch ( XMLDBException e )
		{
			// An XMLDBException from the delegate is rethrown as a SAXException, so callers handle
			// only parse-side exceptions.
			throw new SAXException(e);
		}
	}

	/// the id of this database installation, made at first use and kept in the table
	public String getDeviceId()
	{
		try
		{
			// The first call finds no row and stores a new random UUID as <DeviceId>…</DeviceId>;
			// later calls return the root element's text.
			Row row = read_row(DEVICE_ID_PATH);
			if ( row != null && row.xml != null )
				return Xml.load(row.xml, Xml.DocumentType.JAXP_TREE).getRootElement().text();
			String device_id = UUID.randomUUID().toString();
			write_row(DEVICE_ID_PATH, "<DeviceId>" + device_id + "</DeviceId>");
			return device_id;
		}
		catch ( IOException | XMLDBException e )
		{
			throw new RuntimeException(e);
		}
	}

	// ---- queries ------------------------------------------------------------------------------

	private static String sql(String query)
	{
		String q = query.trim();
		String upper = q.toUpperCase();
		// A query starting with SELECT or WITH, checked case-insensitively after trimming, runs as
		// it is. Anything else is appended to SELECT: "WHERE Id LIKE '/db/ima/Person/%'" becomes
		// "SELECT Id, XmlData FROM BSW.T_IMA_Db WHERE Id LIKE ...". A full query must return Id
		// and XmlData as its first two columns.
		return upper.startsWith("SELECT") || upper.startsWith("WITH") ? q : SELECT + q;
	}

	/// runs the SQL query; each row (Id, XmlData) becomes a resource
	@Override
	public ResourceSet queryResourceSet(String query) throws Managed_exception
	{
		List<Resource> resources = new ArrayList<>();
		try ( Statement statement = connection().createStatement();
			ResultSet rs = statement.executeQuery(sql(query)) )
		{
			while ( rs.next() )
			{
				String id = rs.getString(1);
				// The Id is split at its last "/": "/db/ima/Person/p1.xml" gives the collection
				// "/db/ima/Person" and the name "p1.xml". With no slash past position 0, the
				// collection is "/db"; with no slash at all, the whole Id becomes the name.
				int slash = id.lastIndexOf('/');
				SQLXMLCollection collection = emplace_collection_by_path(slash > 0 ? id.substring(0, slash) : "/db");
				resources.add(new SQLXMLResource(collection, id.substring(slash + 1), rs.getString(2), null));
			}
		}
		catch ( SQLException e )
		{
			throw new Managed_exception(e);
		}
		// Counted once per query, not once per row.
		readAccessCount++;
		return new List_resource_set(resources);
	}

	@Override
	public List<XML_node> queryDocuments(String query) throws Managed_exception
	{
		List<XML_node> result = new ArrayList<>();
		try
		{
			ResourceIterator it = queryResourceSet(query).getIterator();
			while ( it.hasMoreResources() )
			{
				String xml = (String)it.nextResource().getContent();
				// Rows whose XmlData is null are skipped, so the list can be shorter than the
				// result set.
				if ( xml != null )
					result.add(Xml.load(xml, Xml.DocumentType.TINY_TREE).getRootElement());
			}
		}
		catch ( XMLDBException | IOException e )
		{
			throw new Managed_exception(e);
		}
		return result;
	}

	/// the first document the query finds, or null
	@Override
	public XmlDocument queryDocument(String query) throws Managed_exception
	{
		try
		{
			ResourceSet set = queryResourceSet(query);
			// An empty result gives null; otherwise only the first resource is parsed, even though
			// every row was read.
			if ( set.getSize() == 0 )
				return null;
			String xml = (String)set.getResource(0).getContent();
			return xml == null ? null : Xml.load(xml, Xml.DocumentType.TINY_TREE);
		}
		catch ( XMLDBException | IOException e )
		{
			throw new Managed_exception(e);
		}
	}

	/// a result set over a list of resources
	private static final class List_resource_set implements ResourceSet
	{
		private final List<Resource> resources;

		List_resource_set(List<Resource> resources)
		{
			this.resources = resources;
		}

		@Override
		public Resource getResource(long index) throws XMLDBException
		{
			// The range is checked on the long value, before it is narrowed to int.
			if ( index < 0 || index >= resources.size() )
				throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE);
			return resources.get((int)index);
		}

		@Override
		public void addResource(Resource resource)
		{
			resources.add(resource);
		}

		@Override
		public void addAll(ResourceSet set) throws XMLDBException
		{
			ResourceIterator it = set.getIterator();
			while ( it.hasMoreResources() )
				resources.add(it.nextResource());
		}

		@Override
		public void removeResource(long index)
		{
			resources.remove((int)index);
		}

		@Override
		public ResourceIterator getIterator()
		{
			Iterator<Resource> it = resources.iterator();
			return new ResourceIterator()
			{
				@Override
				public boolean hasMoreResources()
				{
					return it.hasNext();
				}

				@Override
				public Resource nextResource()
				{
					return it.next();
				}
			};
		}

		/// the contents of all resources in one result element
		@Override
		public Resource getMembersAsResource() throws XMLDBException
		{
			StringBuilder xml = new StringBuilder("<exist:result xmlns:exist=\"http://exist.sourceforge.net/NS/exist\">");
			for ( Resource resource : resources )
			{
				String content = (String)resource.getContent();
				// Each leading XML declaration is stripped, because a declaration inside the
				// wrapper element would not be well-formed XML; null contents are skipped.
				if ( content != null )
					xml.append(content.replaceFirst("^<\\?xml[^>]*\\?>", ""));
			}
			xml.append("</exist:result>");
			// The combined resource belongs to no collection.
			return new SQLXMLResource(null, "result", xml.toString(), null);
		}

		@Override
		public long getSize()
		{
			return resources.size();
		}

		@Override
		public void clear()
		{
			resources.clear();
		}
	}

	// ---- fetch requests -----------------------------------------------------------------------

	/// walks the ids of the documents of the request's entities
	public static class SQLDB_fetch_request_iterator extends Fetch_request_iterator_base<Managed_document_id>
	{
		private final SQLDB_persistent_store store;
		private final Managed_fetch_request<Managed_document_id> request;
		/**
		 * Stays null until the first count() or computeNext(); after that the list is fixed, so
		 * rows added later are not returned.
		 */
		private List<Managed_document_id> ids;
		private int index = 0;

		SQLDB_fetch_request_iterator(SQLDB_persistent_store store, Managed_fetch_request<Managed_document_id> request)
		{
			this.store = store;
			this.request = request;
		}

		private List<Managed_document_id> ids()
		{
			if ( ids == null )
			{
				ids = new ArrayList<>();
				// One query runs per entity; ids are collected in the order of getEntityNames, and
				// within each entity they are sorted by Id.
				for ( String entity_name : request.getEntityNames() )
				{
					String prefix = root_path + entity_name + "/";
					try ( PreparedStatement statement = store.connection().prepareStatement(
						"SELECT Id FROM " + TABLE + " WHERE Id LIKE ? ESCAPE '!' ORDER BY Id") )
					{
						statement.setString(1, like_prefix(prefix));
						try ( ResultSet rs = statement.executeQuery() )
						{
							while ( rs.next() )
							{
								Managed_document_id id = Managed_document_id.get(rs.getString(1));
								boolean fixture = id.document_id().startsWith("fixture-");
								// A document id beginning with "fixture-" marks a fixture: EXCLUDE
								// drops it, and any other result type keeps it flagged.
								if ( fixture && request.fixtures_result_type() == Managed_fetch_request.Fixtures_result_type.EXCLUDE )
									continue;
								id.fixture = fixture;
								// These ids come from existing rows, so they need no insertion and
								// belong to this store.
								id.insertion_required(false);
								id.setPersistentStore(store);
								ids.add(id);
							}
						}
					}
					catch ( SQLException e )
					{
						throw new RuntimeException(e);
					}
				}
			}
			return ids;
		}

		@Override
		public int count()
		{
			return ids().size();
		}

		@Override
		protected Managed_document_id computeNext()
		{
			// Past the last id the method returns null, and the index advances only when an id is
			// returned.
			return index < ids().size() ? ids().get(index++) : null;
		}

		@Override
		public Query_persistent_store persistentStore()
		{
			return store;
		}
	}

	@Override
	public SQLDB_fetch_request_iterator iterator(Managed_fetch_request<Managed_document_id> request)
	{
		return new SQLDB_fetch_request_iterator(this, request);
	}

	@Override
	public <E> Fetch_request_result<E> execute(Managed_fetch_request<E> request)
	{
		return new SQLDB_fetch_request_result<>(request, this);
	}

	@Override
	public int documentCount(String entity_name)
	{
		// Counts the rows below the entity's collection, at any depth.
		return count_rows(root_path + entity_name + "/");
	}

	@Override
	public int getResourceCount(String entity_name)
	{
		return documentCount(entity_name);
	}

	// ---- documents ----------------------------------------------------------------------------

	@Override
	public Managed_document_id createId(String entity_name) throws Managed_exception
	{
		// Uses the collection from emplace_collection when it is an SQLXMLCollection, and
		// otherwise builds one from root_path and the entity name. The new id is the optional id
		// prefix followed by the collection's createId(); a null prefix adds nothing.
		SQLXMLCollection collection = emplace_collection(entity_name) instanceof SQLXMLCollection c ? c
			: emplace_collection_by_path(root_path + entity_name);
		String prefix = getIdPrefix();
		Managed_document_id id = new Managed_document_id(entity_name, "",
			(prefix == null ? "" : prefix) + collection.createId());
		// A newly created id is never a fixture.
		id.fixture = false;
		id.setPersistentStore(this);
		return id;
	}

	@Override
	public boolean insertion_required(Managed_document_id id)
	{
		// A document is new exactly when its resource lookup yields null, and that includes ids
		// without an entity name.
		return xml_resource(id) == null;
	}

	@Override
	public String xml_string(String id) throws Managed_exception
	{
		// The id string is parsed first, to get the absolute path that serves as the row key.
		Row row = read_row(Managed_document_id.get(id).absolute_id());
		return row == null ? null : row.xml;
	}

	@Override
	public XmlDocument load_xml_document(Managed_document_id id, Xml.DocumentType document_type) throws Managed_exception
	{
		Row row = read_row(id.absolute_id());
		// A missing row and a null XmlData both count as no document.
		if ( row == null || row.xml == null )
			return null;
		try
		{
			XmlDocument document = Xml.load(row.xml, document_type);
			// The parsed document carries the document's absolute id as its system id.
			document.systemId(id.absolute_id());
			return document;
		}
		catch ( IOException e )
		{
			throw new Managed_exception(e);
		}
	}

	@Override
	public XmlDocument load_fixture_xml_document(Managed_document_id id) throws Managed_exception
	{
		return load_xml_document(id, Xml.DocumentType.TINY_TREE);
	}

	@Override
	public <E extends Managed_document> E load(Managed_document_id id, E document, Managed_document.StateType requested_state)
		throws Managed_exception
	{
		XmlDocument xml = load_xml_document(id, Xml.DocumentType.JAXP_TREE);
		if ( xml == null )
		{
			SystemUtil.logger.warning(String.format("SQLDB_persistent_store.load(%s) not found", id));
			// As the Persistent_store contract requires, a missing document gives null; a warning
			// is logged first.
			return null;
		}
		E loaded = load_document(id, document, xml);
		// A loaded document already exists in the store; only after that is it moved to the
		// requested state.
		loaded.id().insertion_required(false);
		loaded.on_state_transition(requested_state);
		return loaded;
	}

	@Override
	public void store(Managed_document document, File_line file_line) throws Managed_exception
	{
		Managed_document_id id = document.id();
		// An id that belongs to another store, or to none, is replaced by a new id of this store
		// before writing, so the document is written as a new row.
		if ( id.persistent_store() != this )
		{
			id = createId(document.configuration().entity_base_name());
			document.id(id);
		}
		storeDocument(emplaceCollection(id), document, file_line);
	}

	@Override
	protected void storeDocument(org.xmldb.api.base.Collection collection, Managed_document document, File_line file_line)
		throws Managed_exception
	{
		Managed_document_id id = document.id();
		// Computed before the write, because the row exists afterwards.
		boolean is_new = insertion_required(id);
		fire_document_should_store(id, is_new);
		// The should-store event has already fired above, so it is not fired again here; the
		// post-store event is left until the document has been assigned to this store.
		store_xml_string(id, document.xml_root_element().serialize(true), file_line, true, false, false);
		id.setPersistentStore(this);
		document.assign(this);
		firePostDocumentStore(id, file_line, is_new);
	}

	/// writes the XML text under the given id
	public void store_xml_resource(String id, String xml) throws Managed_exception
	{
		try
		{
			// Writes the row only: no events, no anchor update and no change to the id's insertion
			// flag.
			write_row(Managed_document_id.get(id).absolute_id(), xml);
		}
		catch ( XMLDBException e )
		{
			throw new Managed_exception(e);
		}
	}

	@Override
	public void store_xml_string(Managed_document_id id, String xml, File_line file_line, boolean update_modification_anchor)
		throws Managed_exception
	{
		store_xml_string(id, xml, file_line, update_modification_anchor, true);
	}

	@Override
	public void store_xml_string(Managed_document_id id, String xml, File_line file_line, boolean update_modification_anchor,
		boolean fire_fequest_event) throws Managed_exception
	{
		store_xml_string(id, xml, file_line, update_modification_anchor, fire_fequest_event, true);
	}

	@Override
	public void store_xml_string(Managed_document_id id, String xml, File_line file_line, boolean update_modification_anchor,
		boolean fire_fequest_event, boolean fire_store_event) throws Managed_exception
	{
		// The order is: should-store event, write, clear the id's insertion flag, update the
		// anchor, then the post-store event. is_new is taken before the write.
		boolean is_new = insertion_required(id);
		if ( fire_fequest_event )
			fire_document_should_store(id, is_new);
		try
		{
			write_row(id.absolute_id(), xml);
		}
		catch ( XMLDBException e )
		{
			throw new Managed_exception(e);
		}
		id.insertion_required(false);
		if ( update_modification_anchor )
			update_modification_anchor(Optional.of(id));
		if ( fire_store_event )
			firePostDocumentStore(id, file_line, is_new);
	}

	@Override
	public void remove_all_by_entity_name(Collection<String> entity_names) throws Managed_exception
	{
		for ( String entity_name : entity_names )
		{
			try ( PreparedStatement statement = connection().prepareStatement(
				"DELETE FROM " + TABLE + " WHERE Id LIKE ? ESCAPE '!'") )
			{
				// Removes every row below each entity's collection. The removal event fires once,
				// after all entities are done; an SQL error throws before it fires.
				statement.setString(1, like_prefix(root_path + entity_name + "/"));
				statement.executeUpdate();
			}
			catch ( SQLException e )
			{
				throw new Managed_exception(e);
			}
		}
		fireDocumentTypesRemoved(entity_names);
	}

	/// the store keeps no cache of its own: every read goes to the table
	@Override
	public void clear_cache()
	{
	}

	@Override
	public void close() throws Managed_exception
	{
		try
		{
			// Closes only a connection that was opened; the field keeps it, so the next
			// connection() finds it closed and opens a new one.
			if ( connection != null )
				connection.close();
		}
		catch ( SQLException e )
		{
			throw new Managed_exception(e);
		}
	}
}
