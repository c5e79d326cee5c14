package managed_data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * A collection of the SQL store, seen through the XML:DB collection API. The table has no
 * collections of its own: a collection is the set of rows whose id starts with its path (e.g.
 * "/db/ima/Person/p1.xml" lies in "/db/ima/Person", which lies in "/db/ima").
 */
public class SQLXMLCollection implements Collection
{
	private final SQLDB_persistent_store store;
	private final SQLXMLCollection parent;
	private final String path;
	private final Map<String, String> properties = new HashMap<>();

	SQLXMLCollection(SQLDB_persistent_store store, String path, SQLXMLCollection parent)
	{
		this.store = store;
		this.path = strip(path);
		this.parent = parent;
	}

	/// the collection of the given name (a path, or a name below the parent) in the parent's store
	public SQLXMLCollection(String name, SQLXMLCollection parent)
	{
		this(parent.store, name.startsWith("/") ? name : parent.path() + "/" + name, parent);
	}

	private static String strip(String path)
	{
		String p = path.replace('\\', '/');
		while ( p.length() > 1 && p.endsWith("/") )
			p = p.substring(0, p.length() - 1);
		return p;
	}

	SQLDB_persistent_store store()
	{
		return store;
	}

	String path()
	{
		return path;
	}

	@Override
	public String getName()
	{
		return path;
	}

	@Override
	public Service[] getServices()
	{
		return new Service[0];
	}

	@Override
	public Service getService(String name, String version)
	{
		return null;
	}

	@Override
	public SQLXMLCollection getParentCollection()
	{
		if ( parent != null )
			return parent;
		int slash = path.lastIndexOf('/');
		return slash > 0 ? new SQLXMLCollection(store, path.substring(0, slash), null) : null;
	}

	@Override
	public int getChildCollectionCount() throws XMLDBException
	{
		return listChildCollections().length;
	}

	@Override
	public String[] listChildCollections() throws XMLDBException
	{
		List<String> names = store.list_names(path, true);
		return names.toArray(new String[0]);
	}

	/// the child collection of the given name, or null if no row lies below it
	@Override
	public SQLXMLCollection getChildCollection(String name)
	{
		SQLXMLCollection child = new SQLXMLCollection(name, this);
		return store.count_rows(child.path() + "/") > 0 ? child : null;
	}

	@Override
	public int getResourceCount() throws XMLDBException
	{
		return listResources().length;
	}

	@Override
	public String[] listResources() throws XMLDBException
	{
		return store.list_names(path, false).toArray(new String[0]);
	}

	/// a new resource of this collection; it is written by storeResource
	@Override
	public Resource createResource(String id, String type) throws XMLDBException
	{
		if ( type != null && !XMLResource.RESOURCE_TYPE.equals(type) )
			throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE, type);
		return new SQLXMLResource(this, id == null || id.isEmpty() ? createId() : id, null, null);
	}

	@Override
	public void removeResource(Resource resource) throws XMLDBException
	{
		if ( resource == null )
			throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE);
		store.delete_row(path + "/" + resource.getId());
	}

	@Override
	public void storeResource(Resource resource) throws XMLDBException
	{
		String content = (String)resource.getContent();
		java.util.Date changed = store.write_row(path + "/" + resource.getId(), content);
		if ( resource instanceof SQLXMLResource )
			((SQLXMLResource)resource).stored(changed);
	}

	/// the resource of the given name, or null
	@Override
	public XMLResource getResource(String id)
	{
		SQLDB_persistent_store.Row row = store.read_row(path + "/" + id);
		return row == null ? null : new SQLXMLResource(this, id, row.xml, row.last_change);
	}

	/// a new unique resource name of this collection
	@Override
	public String createId()
	{
		String id;
		do
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		while ( store.read_row(path + "/" + id + ".xml") != null );
		return id;
	}

	@Override
	public boolean isOpen()
	{
		return true;
	}

	@Override
	public void close()
	{
	}

	@Override
	public String getProperty(String name)
	{
		return properties.get(name);
	}

	@Override
	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	@Override
	public String toString()
	{
		return path;
	}
}
