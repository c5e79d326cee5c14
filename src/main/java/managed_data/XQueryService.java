package managed_data;

import java.util.List;

import org.xmldb.api.base.ResourceSet;

import ixrerix.XML_node;
import ixrerix.XmlDocument;

/**
 * convenient XQuery operations on a persistent store should be provided by
 * this API.
 *
 */

public interface XQueryService {
    /**
     *
     * @param query query
     * @return the single document the query yields
     * @throws Managed_exception if query fails
     */
    XmlDocument queryDocument(String query) throws Managed_exception;

    /**
     *
     * @param query query
     * @return list of documents
     * @throws Managed_exception if query fails
     */
    List<XML_node> queryDocuments(String query) throws Managed_exception;

    /**
     *
     * @param query query
     * @return results
     * @throws Managed_exception if query fails
     */
    public ResourceSet queryResourceSet(String query) throws Managed_exception;
}
