/*
 * Keeps each document as a single XML file whose path comes from its id, through one shared
 * instance. createId names a new file in the temporary folder. store writes the serialized root
 * element between notifications to the base class's listeners, load parses a file back through
 * load_document, and remove_document deletes the file. store and remove_document move the
 * modification anchor. Fetch requests throw, and the document count is 0.
 */
package managed_data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;

import fad.util.io.Streams;

import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * The store of "file:" ids: each document is a plain XML file at the path of its id. It stores,
 * loads, refreshes and removes single documents; it cannot run fetch requests (there is no index
 * of the files).
 */
public final class DirectFilePersistentStore extends Persistent_store_base
{
	private static final DirectFilePersistentStore INSTANCE = new DirectFilePersistentStore();

	private DirectFilePersistentStore()
	{
		super(null, null);
	}

	public static Persistent_store instance()
	{
		return INSTANCE;
	}

	private static File file(Managed_document_id id)
	{
		String absolute = id.absolute_id();
		// Drops the "file:" scheme, so "file:/tmp/a.xml" becomes /tmp/a.xml; an id without the
		// scheme is used as a path as it is.
		return new File(absolute.startsWith("file:") ? absolute.substring("file:".length()) : absolute);
	}

	@Override
	public Managed_document_id createId(String entity_name) throws Managed_exception
	{
		// E.g. entity "Person" gives <tmpdir>/person.<random UUID>.xml, so each call names a new
		// file.
		File file = new File(System.getProperty("java.io.tmpdir"), entity_name.toLowerCase() + "." + UUID.randomUUID() + ".xml");
		// Backslashes become forward slashes so the id has the same shape on every platform; the
		// id is then bound to this store.
		Managed_document_id id = Managed_document_id.get("file:" + file.getAbsolutePath().replace('\\', '/'));
		id.setPersistentStore(this);
		return id;
	}

	@Override
	public boolean insertion_required(Managed_document_id id)
	{
		return !file(id).exists();
	}

	@Override
	public void store(Managed_document document, File_line file_line) throws Managed_exception
	{
		Managed_document_id id = document.id();
		// Read before writing, because the file exists once it is written; created tells the
		// listeners whether this store is an insert.
		boolean created = !file(id).exists();
		fire_document_should_store(id, created);
		try
		{
			File file = file(id);
			// Creates missing folders; a bare file name has no parent, so there is nothing to
			// create.
			if ( file.getParentFile() != null )
				file.getParentFile().mkdirs();
			// in the charset the declaration names, as the file is read by it
			Files.write(file.toPath(), Streams.toBytes(document.xml_root_element().serialize(true, true), Xml.standardEncoding()));
		}
		catch ( IOException e )
		{
			throw new Managed_exception(e);
		}
		// Reached only after a successful write; an IOException leaves the id, the document and
		// the anchor as they were, with only the should-store event already fired.
		id.insertion_required(false);
		document.assign(this);
		update_modification_anchor(Optional.of(id));
		firePostDocumentStore(id, file_line, created);
	}

	private XmlDocument read(Managed_document_id id) throws Managed_exception
	{
		File file = file(id);
		// A missing file is no error: read, and with it load, returns null.
		if ( !file.exists() )
			return null;
		try
		{
			// Counts each read that reaches an existing file.
			readAccessCount++;
			return Xml.load(Xml.xml_input_source(file), Xml.DocumentType.JAXP_TREE);
		}
		catch ( IOException e )
		{
			throw new Managed_exception(e);
		}
	}

	@Override
	public <E extends Managed_document> E load(Managed_document_id id, E document,
		Managed_document.StateType requested_state) throws Managed_exception
	{
		XmlDocument xml = read(id);
		if ( xml == null )
			return null;
		E loaded = load_document(id, document, xml);
		// the document stands in its file: it is stored already
		id.insertion_required(false);
		// The requested state is applied only after the id is marked as stored.
		loaded.on_state_transition(requested_state);
		return loaded;
	}

	@Override
	public boolean remove_document(Managed_document document, File_line file_line) throws Managed_exception
	{
		return remove_document(document.id(), file_line, true);
	}

	@Override
	public boolean remove_document(Managed_document_id id, File_line file_line, boolean update_modification_anchor)
	{
		java.util.Set<Managed_document_id> ids = java.util.Collections.singleton(id);
		// Listeners hear of the removal before and after the delete, the second time even when the
		// file could not be deleted; the anchor moves only when the delete succeeds and the flag
		// is set.
		fireDocumentsShouldRemoved(ids);
		boolean removed = file(id).delete();
		if ( removed && update_modification_anchor )
			update_modification_anchor(Optional.of(id));
		fireDocumentsRemoved(ids, file_line);
		return removed;
	}

	@Override
	public <E> Fetch_request_result<E> execute(Managed_fetch_request<E> request) throws Managed_exception
	{
		throw new Managed_exception("fetch requests are not supported for file documents");
	}

	@Override
	public Fetch_request_iterator_base iterator(Managed_fetch_request<Managed_document_id> request)
		throws Managed_exception
	{
		throw new Managed_exception("fetch requests are not supported for file documents");
	}

	@Override
	public int documentCount(String entity_name)
	{
		return 0;
	}

	@Override
	public String xml_string(String id) throws Managed_exception
	{
		File file = file(Managed_document_id.get(id));
		try
		{
			// Gives the file's bytes decoded as UTF-8, or null when the file does not exist.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		}
		catch ( IOException e )
		{
			throw new Managed_exception(e);
		}
	}
}
