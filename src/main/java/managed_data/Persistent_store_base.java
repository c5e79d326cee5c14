/*
 * Base for persistent stores: it keeps the store's listener bus, its cache coordinator, the fixed
 * set of entity names it serves, an executor, an id prefix, the last-change time and the read and
 * write counters. Subclasses report changes through update_modification_anchor, which stamps the
 * time, counts a write, copies the time onto the touched document's configuration and then calls
 * an overridable hook. The fire helpers pass each store event to every listener registered on the
 * bus. Static helpers derive ancestors, entity names and entity paths from resource paths such as
 * "/db/ima/Product/.../x.xml".
 */
package managed_data;

import core.Default_event_bus;
import core.Event_bus;

import fad.cache.api.CacheCoordinator;

import fusion.lang.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import ixrerix.XmlDocument;

public abstract class Persistent_store_base implements Persistent_store
{
	private final Event_bus<Persistent_store_event_listener> event_bus = new Default_event_bus<>();
	protected final CacheCoordinator cacheCoordinator;
	/**
	 * Immutable; empty when the store was built without entity names.
	 */
	private final Set<String> entityNames;
	private final ExecutorService executor_service;

	private String idPrefix;

	/// date in ms from last change
	private long modification_anchor;
	/**
	 * Plain counters with no synchronisation; this class raises only writeAccessCount, in
	 * update_modification_anchor, and never raises readAccessCount.
	 */
	protected long writeAccessCount = 0;
	protected long readAccessCount = 0;

	protected Persistent_store_base(CacheCoordinator cacheCoordinator, ExecutorService executor_service)
	{
		this.entityNames = Collections.unmodifiableSet(Collections.emptySet());
		this.cacheCoordinator = cacheCoordinator;
		this.executor_service = executor_service;
	}

	protected Persistent_store_base(CacheCoordinator cacheCoordinator, ExecutorService executor_service,
		String... entities)
	{
		// Duplicate entity names collapse into one set entry, and the names are copied into a new
		// set, so later writes to the argument array do not reach it.
		this.entityNames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(entities)));
		this.cacheCoordinator = cacheCoordinator;
		this.executor_service = executor_service;
	}

	public ExecutorService executor_service()
	{
		return executor_service;
	}


	/// the total number of reads
	@Override
	public long getReadAccessCount()
	{
		return readAccessCount;
	}

	/// the total number of writes
	@Override
	public long getWriteAccessCount()
	{
		return writeAccessCount;
	}

	/// date in ms from last change
	@Override
	public long modification_anchor()
	{
		return modification_anchor;
	}

	/**
	 * The store time is set first, so the same value lands on the document's configuration and
	 * reaches the hook. An empty Optional still counts a write and moves the store time.
	 */
	public final void update_modification_anchor(Optional<? extends Managed_document_id> accessed_id)
	{
		modification_anchor = System.currentTimeMillis();
		writeAccessCount++;
		if ( accessed_id.isPresent() )
		{
			accessed_id.get().configuration().modification_anchor = modification_anchor;
		}
		on_change_modification_anchor(this.modification_anchor);
	}

	@Override
	public boolean is_fixture(Managed_document_id id) throws Managed_exception
	{
		return false;
	}

	protected void on_change_modification_anchor(long time)
	{
	}

	/**
	 * Returns the store itself rather than the inner bus, so calls chain on the store; the
	 * Event_bus overloads below return whatever the inner bus returns.
	 */
	@Override
	public Event_bus<Persistent_store_event_listener> register(
		Persistent_store_event_listener listener)
	{
		event_bus.register(listener);
		return this;
	}

	@Override
	public Event_bus<Persistent_store_event_listener> unregister(Persistent_store_event_listener listener)
	{
		event_bus.unregister(listener);
		return this;
	}

	@Override
	public Event_bus<Persistent_store_event_listener> register(
		Event_bus<Persistent_store_event_listener> event_bus)
	{
		return this.event_bus.register(event_bus);
	}


	@Override
	public Event_bus<Persistent_store_event_listener> unregister(
		Event_bus<Persistent_store_event_listener> listener)
	{
		return event_bus.unregister(listener);
	}

	@Override
	public Event_bus<Persistent_store_event_listener> fire_events(
		Consumer<Persistent_store_event_listener> fire)
	{
		event_bus.fire_events(fire);
		return this;
	}

	/**
	 * Called by the removal methods of Query_persistent_store before any resource is removed; each
	 * listener receives the same collection instance.
	 */
	public void fireDocumentsShouldRemoved(Collection<Managed_document_id> ids)
	{
		event_bus.fire_events(l -> l.on_documents_should_deleted(ids));
	}

	protected void fireDocumentsRemoved(Collection<Managed_document_id> ids, File_line file_line)
	{
		event_bus.fire_events(l -> l.on_documents_deleted(ids, file_line));
	}


	/**
	 * If the default Managed_context has a document registered under the field's name, that
	 * document replaces the value whatever was read; otherwise the value passes through unchanged.
	 */
	protected Object convert(String field_name, Object field_value) throws Managed_exception
	{
		Managed_document field_document = Managed_context.getDefaultContext().getRegisteredDocument(field_name);
		if ( field_document != null )
			field_value = field_document;
		return field_value;
	}

	protected void fire_document_should_store(Managed_document_id id, boolean should_flush_cached)
	{
		event_bus.fire_events(s -> s.on_document_should_store(id, should_flush_cached));
	}

	protected void firePostDocumentStore(
		Managed_document_id id,
		File_line file_line,
		boolean created)
	{
		event_bus.fire_events(s -> s.on_document_stored(id, file_line, created));
	}

	/// @return the entity names of all the supported entities
	@Override
	public Set<String> getEntityNames()
	{
		return entityNames;
	}

	protected void fireDocumentTypesRemoved(Collection<String> documentTypes)
	{
		event_bus.fire_events(l -> l.documentTypesRemoved(documentTypes));
	}


	@Override
	public void setIdPrefix(String idPrefix)
	{
		// A null prefix throws NullPointerException here, and a prefix holding '/' throws
		// IllegalArgumentException. A prefix that already ends in '+' is stored as given; any
		// other prefix goes through Strings.join with '+'.
		if ( idPrefix.contains(String.valueOf('/')) )
			throw new IllegalArgumentException();
		if ( idPrefix.endsWith("+") )
			this.idPrefix = idPrefix;
		else
			this.idPrefix = Strings.join(idPrefix, '+');
	}


	/// ret defined prefix for id or null if no prefix is required
	@Override
	public String getIdPrefix()
	{
		return this.idPrefix;
	}

	@Override
	public <E extends Managed_document> E load(
		Managed_document.StateType state_type,
		Managed_document_id id) throws Managed_exception
	{
		return load(id, null, state_type);
	}


	@Override
	public <E extends Managed_document> E create(
		Managed_document_id id,
		Managed_configuration managed_configuration,
		Managed_document document)
		throws Managed_exception
	{
		// The new document is put in THIN state and bound to this store before the caller receives
		// it.
		E new_document = managed_configuration.create(id, document);
		new_document.on_state_transition(Managed_document.StateType.THIN);
		new_document.assign(this);
		return new_document;
	}

	@Override
	public CacheCoordinator getCacheCoordinator()
	{
		return cacheCoordinator;
	}


	protected <E extends Managed_document> E load_document(
		Managed_document_id id,
		E outer_document,
		XmlDocument xml_document) throws Managed_exception
	{
		if ( outer_document == null )
		{
			// insertion_required becomes true exactly when XML was found for the id.
			id.insertion_required((xml_document != null));
			Managed_configuration configuration = id.configuration();
			String config_name =
				xml_document == null ? "" : xml_document.getRootElement().attr_val("config");
			// A non-empty "config" attribute on the XML root selects the configuration by name in
			// place of the id's own; without XML the empty string keeps the id's configuration.
			if ( !config_name.isEmpty() )
			{
				configuration = Managed_configuration.load(config_name);
			}
			outer_document = configuration.create(id);
		}
		// Both paths end here; an outer document supplied by the caller is not rebuilt, only bound
		// to this store and given the XML root, which may be null.
		outer_document.assign(this);
		outer_document.xml_root_element(xml_document);
		return outer_document;
	}

	/// ancestor of path at the given level below the root, or the path itself for level -1;
	/// null if the level is out of range
	public static Path getIndexedRoot(Path path, int level)
	{
		// The list holds the path, then each ancestor up to the one directly below the filesystem
		// root, nearest first. For "/db/ima/Product/a/b/c/x.xml" it has seven entries ending with
		// "/db": level 0 gives "/db", level 2 gives "/db/ima/Product" (index 7 - 2 - 1 = 4), level
		// -1 gives the path itself, and level 7 or more gives null. For a relative path "a/b/c"
		// the list is "a/b/c" and "a/b", so the top component is left out.
		List<Path> parents = new ArrayList<>();
		Path current = path;

		parents.add(path);
		while ( current.getParent() != null && current.getParent().getParent() != null )
		{
			current = current.getParent();
			parents.add(current);
		}

		if ( parents.size() == 0 || level >= parents.size() )
			return null;
		if ( level == -1 )
			level = parents.size() - 1;
		return parents.get(parents.size() - level - 1);
	}

	public static Path getIndexedRoot(String path, int level)
	{
		return getIndexedRoot(Paths.get(path), level);
	}

	public static String getIndexedRootName(Path path, int level)
	{
		// A level out of range yields a NullPointerException here, as in the other name and path
		// helpers, because the null result is dereferenced.
		return getIndexedRoot(path, level).getFileName().toString();
	}

	public static String getIndexedRootName(String path, int level)
	{
		return getIndexedRoot(path, level).getFileName().toString();
	}

	public static String getIndexedRootPath(Path path, int level)
	{
		return getIndexedRoot(path, level).toString();
	}

	public static String getIndexedRootPath(String path, int level)
	{
		return getIndexedRoot(path, level).toString();
	}

	public static String getEntityName(String path)
	{
		Path _path = Paths.get(path);
		// Takes the name of the immediate parent directory; for the path in main this is
		// "12-12-2012". A path without a parent throws NullPointerException.
		return _path.getParent().getFileName().toString();
	}

	public static String getEntityPath(String path)
	{
		return Paths.get(path).getParent().toString();
	}

	public static void main(String args[])
	{
		String path = "/db/ima/Product/asdd54-d/21-54-9875/12-12-2012/aab_vv0.xml";
		String root_name = getIndexedRootName(path, 2);
		System.out.println(root_name);

		System.out.println(getEntityPath(path));
	}
}
