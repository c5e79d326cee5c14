package managed_data;

import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.XMLDBException;

/**
 * Loads the documents that carry an error (a non-empty Error element, as a failed request or
 * calculation leaves it) from the default store, for the error table of a view.
 */
public class Ima_error_loader extends XmlDbFetchLoader
{
	static final String ERROR_QUERY = "collection('" + Query_persistent_store.root_path + "')/*[normalize-space(Error) != '']";

	public Ima_error_loader()
	{
		super(error_request());
	}

	/// a request over the entities that hold documents with an error, narrowed by the error query
	private static Managed_fetch_request<Managed_document_id> error_request()
	{
		Set<String> entity_names = new TreeSet<>();
		try
		{
			Query_persistent_store store = (Query_persistent_store)Managed_context.getDefaultContext().getDefaultPersistentStore();
			ResourceIterator resources = store.queryResourceSet(ERROR_QUERY).getIterator();
			while ( resources.hasMoreResources() )
			{
				Optional<Managed_document_id> id = Query_persistent_store.xmldb_resource_to_id(resources.nextResource());
				if ( id.isPresent() && id.get().entity_name() != null )
					entity_names.add(id.get().entity_name());
			}
		}
		catch ( Managed_exception | XMLDBException e )
		{
			throw new RuntimeException(e);
		}
		Managed_fetch_request<Managed_document_id> request =
			new Managed_fetch_request.ManagedIdFetchRequest(entity_names.toArray(new String[0]));
		request.putProperty("query", ERROR_QUERY);
		return request;
	}
}
