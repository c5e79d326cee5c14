/*
 * Reads XML records into an ordered, unmodifiable map from id to record document, marks each id as
 * a fixture that needs no insertion, ties it to this store, and registers the store in the default
 * context if there is one. Writes are refused: createId and store throw, and both removals return
 * false. load hands a held record to load_document and clears the insertion flag again. Fetches
 * filter the map's ids by entity name in file order, and Immutable_fetch_request_result applies
 * offset, limit and the sort order on top.
 */
package managed_data;

import fad.cache.impl.LocalCacheCoordinator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * A read-only store of fixture documents read from XML files (the local fixtures, or the "class"
 * fixture the server sends). A file holds one record (its root has an id attribute) or a list of
 * records (the children of the root that have one). The store registers itself in the default
 * context for the entities of its records, so their ids are loaded from it.
 */
public class ImmutableXmlFilePersistentStore extends Persistent_store_base
{
	/**
	 * Insertion order of the LinkedHashMap is the order of the files and of their records, which
	 * iteration and results follow.
	 */
	private final Map<Managed_document_id, XmlDocument> records;

	/// reads the given files and registers the store
	public ImmutableXmlFilePersistentStore(Iterable<URI> files, LocalCacheCoordinator cacheCoordinator)
	{
		// The files are read before the super call so the entity names of the records can be
		// handed to the base constructor.
		this(read(files), cacheCoordinator);
	}

	private ImmutableXmlFilePersistentStore(Map<Managed_document_id, XmlDocument> records,
		LocalCacheCoordinator cacheCoordinator)
	{
		// Passes the distinct entity names of the records, in first-seen order; ids without an
		// entity name are skipped.
		super(cacheCoordinator, null, entity_names(records));
		this.records = Collections.unmodifiableMap(records);
		for ( Managed_document_id id : records.keySet() )
			id.setPersistentStore(this);
		Managed_context context = Managed_context.getDefaultContext();
		// Without a default context the store is built but not registered.
		if ( context != null )
			context.addPersistentStores(this);
	}

	/// reads the records of one stream into a store of their own and registers it
	public static void expandXml(InputStream in, LocalCacheCoordinator cacheCoordinator) throws IOException
	{
		Map<Managed_document_id, XmlDocument> records = new LinkedHashMap<>();
		add_records(Xml.load(in, Xml.DocumentType.TINY_TREE), records);
		// The constructor registers the store, so the instance needs no reference here.
		new ImmutableXmlFilePersistentStore(records, cacheCoordinator);
	}

	private static Map<Managed_document_id, XmlDocument> read(Iterable<URI> files)
	{
		Map<Managed_document_id, XmlDocument> records = new LinkedHashMap<>();
		for ( URI uri : files )
		{
			// Each stream is closed after reading; an IOException on any file ends the whole read
			// as a RuntimeException naming that URI.
			try ( InputStream in = uri.toURL().openStream() )
			{
				add_records(Xml.load(Xml.xml_input_source(in, uri.toString()), Xml.DocumentType.TINY_TREE), records);
			}
			catch ( IOException e )
			{
				throw new RuntimeException("fixture " + uri + ": " + e.getMessage(), e);
			}
		}
		return records;
	}

	private static void add_records(XmlDocument document, Map<Managed_document_id, XmlDocument> records)
		throws IOException
	{
		XML_element root = document.getRootElement();
		if ( root == null )
			return;
		// A root with a non-empty id is one record and keeps the whole document. Otherwise each
		// direct child with an id is serialized and reparsed into its own document; children
		// without an id are skipped.
		if ( !root.attr_val("id").isEmpty() )
		{
			add_record(root, document, records);
			return;
		}
		for ( XML_element child : root.child_elements() )
			if ( !child.attr_val("id").isEmpty() )
				add_record(child, Xml.load(child.serialize(false, false), Xml.DocumentType.TINY_TREE), records);
	}

	private static void add_record(XML_element element, XmlDocument record, Map<Managed_document_id, XmlDocument> records)
	{
		String id_text = element.attr_val("id");
		Managed_document_id id;
		try
		{
			// Text that is not a valid id falls back to an id built from the element's local name,
			// an empty second part and the text.
			id = Managed_document_id.get(id_text);
		}
		catch ( Invalid_document_id_error e )
		{
			id = new Managed_document_id(element.getLocalName(), "", id_text);
		}
		id.fixture = true;
		id.insertion_required(false);
		// A repeated id replaces the earlier record but keeps the earlier position, since
		// LinkedHashMap.put leaves the order of an existing key unchanged.
		records.put(id, record);
	}

	private static String[] entity_names(Map<Managed_document_id, XmlDocument> records)
	{
		Set<String> names = new LinkedHashSet<>();
		for ( Managed_document_id id : records.keySet() )
			if ( id.entity_name() != null )
				names.add(id.entity_name());
		return names.toArray(new String[0]);
	}

	private List<Managed_document_id> ids_of(Set<String> entity_names)
	{
		List<Managed_document_id> ids = new ArrayList<>();
		for ( Managed_document_id id : records.keySet() )
			if ( entity_names.isEmpty() || entity_names.contains(id.entity_name()) )
				ids.add(id);
		return ids;
	}

	@Override
	public boolean is_fixture(Managed_document_id id)
	{
		return records.containsKey(id);
	}

	@Override
	public boolean insertion_required(Managed_document_id id)
	{
		// Held ids need no insertion; any other id does.
		return !records.containsKey(id);
	}

	@Override
	public Managed_document_id createId(String entity_name) throws Managed_exception
	{
		throw new Managed_exception("%s: fixtures are read only, no new %s", getClass().getSimpleName(), entity_name);
	}

	@Override
	public void store(Managed_document document, File_line file_line) throws Managed_exception
	{
		throw new Managed_exception("%s: fixture %s is read only", getClass().getSimpleName(), document.id());
	}

	@Override
	public boolean remove_document(Managed_document document, File_line file_line)
	{
		// Fixtures cannot be removed, so false reports that nothing was removed.
		return false;
	}

	@Override
	public boolean remove_document(Managed_document_id id, File_line file_line, boolean update_modification_anchor)
	{
		return false;
	}

	@Override
	public <E extends Managed_document> E load(Managed_document_id id, E document, Managed_document.StateType requested_state)
		throws Managed_exception
	{
		XmlDocument record = records.get(id);
		if ( record == null )
			return null;
		// Counted only when a record is held; unknown ids return null without counting.
		readAccessCount++;
		E loaded = load_document(id, document, record);
		// the record is held here, so its id needs no insertion (load_document marks it as needing
		// one, and a thin record then never turned rich from it but was rebuilt from its fields)
		id.insertion_required(false);
		loaded.on_state_transition(requested_state);
		return loaded;
	}

	@Override
	public String xml_string(String id)
	{
		XmlDocument record = records.get(Managed_document_id.get(id));
		// Null for an id that is not held.
		return record == null ? null : record.serialize(false, true);
	}

	@Override
	public int documentCount(String entity_name)
	{
		return ids_of(Collections.singleton(entity_name)).size();
	}

	@Override
	public Fetch_request_iterator_base iterator(Managed_fetch_request<Managed_document_id> request)
	{
		// The ids are fixed when the iterator is made; computeNext returns null after the last
		// one, which ends the walk.
		List<Managed_document_id> ids = ids_of(request.getEntityNames());
		return new Fetch_request_iterator_base<Managed_document_id>()
		{
			private int index = 0;

			@Override
			protected Managed_document_id computeNext()
			{
				return index < ids.size() ? ids.get(index++) : null;
			}

			@Override
			public int count()
			{
				return ids.size();
			}

			/// the records are in no query store
			@Override
			public Query_persistent_store persistentStore()
			{
				return null;
			}
		};
	}

	@Override
	public <E> Fetch_request_result<E> execute(Managed_fetch_request<E> request)
	{
		return new Immutable_fetch_request_result<>(request);
	}

	/// the records of the request's entities, in the order of the files
	private final class Immutable_fetch_request_result<E> extends Fetch_request_result<E>
	{
		private boolean arranged = false;

		Immutable_fetch_request_result(Managed_fetch_request<E> request)
		{
			super(request);
			setSortDescriptor(request.getSortDescriptor());
		}

		@Override
		public boolean arrangeResult(ArrangeListener<E> listener)
		{
			// Clearing first keeps a repeated arrange from adding the ids twice.
			list.clear();
			List<Managed_document_id> ids = ids_of(getFetchRequest().getEntityNames());
			long offset = getFetchRequest().getOffset();
			long limit = getFetchRequest().getLimit();
			// Takes the window from offset up to offset + limit, and a negative limit means no
			// end. For example, 10 ids with offset 2 and limit 3 give indices 2, 3 and 4. With a
			// comparator set, list.add places each id in sort order, so the window is cut in file
			// order and then sorted.
			for ( int i = (int)offset; i < ids.size() && (limit < 0 || i < offset + limit); i++ )
				list.add(ids.get(i));
			arranged = true;
			if ( listener != null )
				listener.arrangeFinished(this);
			// The arrange is never ended early, so the listener only hears arrangeFinished.
			return true;
		}

		private List<Managed_document_id> ids()
		{
			// The first access arranges lazily. With auto arrange off and no explicit arrange, the
			// result stays empty.
			if ( !arranged && isAutoArrangeEnabled() )
				arrangeResult();
			return list;
		}

		@Override
		protected Comparator<Managed_document_id> createComparator()
		{
			return new Managed_sorting<Managed_document_id>(getSortDescriptor());
		}

		@Override
		public Managed_document_id getId(int index)
		{
			return ids().get(index);
		}

		@SuppressWarnings("unchecked")
		@Override
		public E get(int index)
		{
			Managed_document_id id = getId(index);
			Managed_fetch_request<E> request = getFetchRequest();
			try
			{
				// The request's result type picks the element: the id itself, the record's XML
				// text, or the loaded document. A load failure is rethrown unchecked.
				if ( request.isIdResultType() )
					return (E)id;
				if ( request.isStringResultType() )
					return (E)xml_string(id.absolute_id());
				return (E)load(request.getDocumentResultType(), id);
			}
			catch ( Managed_exception e )
			{
				throw new RuntimeException(e);
			}
		}

		@Override
		public int size()
		{
			return ids().size();
		}
	}
}
