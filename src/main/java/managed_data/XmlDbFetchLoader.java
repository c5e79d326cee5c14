/*
 * Fetch loader that runs a request's "query" property through the default XMLDB store's XQuery
 * service and returns the ids of the resources it matches.
 */
package managed_data;

import fusion.lang.Strings;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.XMLDBException;

public class XmlDbFetchLoader extends Managed_fetch_loader {


    private final XMLDB_persistent_store xmldb_persistent_store;


    
    public XmlDbFetchLoader(Managed_fetch_request<Managed_document_id> request) {

        super(request);

        // The default persistent store must be an XMLDB_persistent_store, otherwise this cast
        // throws ClassCastException.
        xmldb_persistent_store = (XMLDB_persistent_store)managedDocumentContext.getDefaultPersistentStore();

    }

    @Override
    public boolean shouldReload() {

        return super.shouldReload();
    }

    /**
     * A missing or empty query yields Optional.empty, not an empty set. Resources that map to no
     * id are skipped, and the HashSet keeps each id once. Results come from queryResourceSet, so a
     * repeated query can be served from its cache.
     */
    @Override
    protected Optional<Set<Managed_document_id>> retrieveSubSet(Managed_fetch_request<Managed_document_id> request) throws Managed_exception {

        ResourceIterator resources = null;

        try {

            String query = Strings.nullToEmpty(request.getProperty("query"));

            if (query.isEmpty()) {
                return Optional.empty();
            }

            Set<Managed_document_id> fetched = new HashSet<>();

            resources = xmldb_persistent_store.getXQueryService().queryResourceSet(query).getIterator();

            while (resources.hasMoreResources()) {

                Optional<Managed_document_id> optional = XMLDB_persistent_store.xmldb_resource_to_id(resources.nextResource());

                if (optional.isPresent()) {
                    fetched.add(optional.get());
                }
            }

            return Optional.of(fetched);

        } catch (XMLDBException e) {

            throw new Managed_exception(e);
        }
    }

}
