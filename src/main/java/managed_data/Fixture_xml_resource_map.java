package managed_data;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/// The fixture records of one entity collection (the records of its "fixture-*" resources), by the
/// id each carries. Built on first use; the store drops it when its cache is cleared.
public class Fixture_xml_resource_map
{
	private final XMLDB_persistent_store store;
	private final String entity_name;
	private Map<Managed_document_id, XMLResource> resources;

	public Fixture_xml_resource_map(XMLDB_persistent_store store, String entity_name)
	{
		this.store = store;
		this.entity_name = entity_name;
	}

	public synchronized XMLResource get(Managed_document_id id) throws XMLDBException
	{
		if ( resources == null )
			resources = load();
		return resources.get(id);
	}

	private Map<Managed_document_id, XMLResource> load() throws XMLDBException
	{
		Map<Managed_document_id, XMLResource> result = new HashMap<>();
		try
		{
			// the records of the fixture resources (the download keeps many in one, below its root)
			ResourceIterator records = store.queryResourceSet(
				String.format("collection('ima/%s')/(*/%s | %s)", entity_name, entity_name, entity_name)).getIterator();
			while ( records.hasMoreResources() )
			{
				XMLResource resource = (XMLResource)records.nextResource();
				if ( !resource.getDocumentId().startsWith("fixture-") )
					continue;
				Optional<XMLDB_managed_document_id> id = Query_persistent_store.xmldb_resource_to_id(resource);
				if ( id.isPresent() )
					result.put(id.get(), resource);
			}
		}
		catch ( Managed_exception e )
		{
			throw new XMLDBException(org.xmldb.api.base.ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
		return result;
	}
}
