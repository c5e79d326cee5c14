/*
 * Fills a sorted id list with the documents that refer to a context document through a foreign
 * relation. The constructor picks the source: for Release, Product and Supplier contexts one named
 * relation each is read from a precomputed cache document, and every other context runs a query
 * built by query() against the context's store. Cache lookups use a binary search over the cache's
 * root children and then add(), which keeps ids sorted and unique. Query results are appended by
 * addId in the order the store returns them. configure() is empty, so the PrimaryList constructor
 * loads no ids from the document itself.
 */
package managed_data;

import fad.util.LogUtils;

import fusion.lang.Strings;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import galteza.core.SortOrder;

import org.xml.sax.SAXException;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

/**
 * Eine PrimaryList-Implementierung, welche die Referenzen für das aktuelle Document auf einem Fremd-Document
 * (List-Rolle) bereitstellt.
 */
public class Managed_foreign_list extends Managed_relation_list.PrimaryList {
    /**
     * Holds the same value as the inherited field; both this field and persistent_store are still
     * null while the super constructor runs configure().
     */
    private final Managed_document context_document;
    private final Persistent_store persistent_store;

    public Managed_foreign_list(Managed_document context_document, ManagedRelationDescription mrd) {
        super(context_document, mrd);
        this.context_document = context_document;
        // Store of the context document's id; the cache loaders cast it to Query_persistent_store,
        // so for cached relations the store must be of that type.
        persistent_store = context_document.id().persistent_store();
        System.currentTimeMillis();
        // Für einzelne Relationen werden die Ids aus vorberechneten Cache-Dokumenten gelesen
        try {
            // Chosen by entity base name and then relation name: Release with Paper reads
            // paperByRelease.xml, Product with Release reads releaseByProduct.xml, and Supplier
            // with Produkt reads productBySupplier.xml. Any other relation name on these three
            // entity types returns with the list left empty, because no query is run for them.
            switch (context_document.configuration().entity_base_name()) {
            case "Release":
                switch (mrd.getName()) {
                case "Paper":
                    emplace_paper_ids(context_document.id());
                    break;
                default:
                    break;
                }
                return;
            case "Product":
                switch (mrd.getName()) {
                case "Release":
                    emplace_release_ids(context_document.id());
                    break;
                default:
                    break;
                }
                return;
            case "Supplier":
                switch (mrd.getName()) {
                case "Produkt":
                    emplace_product_ids(context_document.id());
                    break;
                default:
                    break;
                }
                return;
            default:
                // Entity types without a cache fall through to the store query.
                emplace_ids();
                return;
            }
        } catch (Managed_exception e) {
            // Cache failures arrive here as Managed_exception and abort construction unchecked, so
            // the caller never receives a partly filled list.
            throw new RuntimeException(e);
        }
    }

    /**
     * Overrides the loading step that PrimaryList runs from its constructor; with an empty body
     * the list starts empty and only this class's constructor fills it.
     */
    @Override
    protected void configure() {
    }

    private void emplace_ids() {
        // An empty Optional, which means no referenced entity names, leaves the list empty.
        Optional<String> query = query();
        try {
            if (!query.isPresent())
                return;
            // createResourceSet yields null without foreign constraints or without a store, which
            // also leaves the list empty.
            ResourceSet result = createResourceSet(query.get());
            if (result != null) {
                ResourceIterator iterator = result.getIterator();
                while (iterator.hasMoreResources()) {
                    // addId appends without the sorted insert, duplicate check or reference
                    // writing of add().
                    Managed_document_id id = buildId((XMLResource) iterator.nextResource());
                    addId(id);
                }
            }
        } catch (XMLDBException | Managed_exception e) {
            // The message includes the Optional, so the failing query text appears in the
            // exception.
            throw new RuntimeException("Error with:" + query, e);
        }
    }

    private XmlDocument paper_by_release_dom() throws XMLDBException, Managed_exception, SAXException {
        // Loads the cached document that emplace_ids searches for Release contexts; the cast
        // requires the context's store to be a Query_persistent_store.
        return ((Query_persistent_store) persistent_store)
                .load_fixture_xml_document(new Managed_document_id("/db/ima/cache/paperByRelease.xml"));
    }

    private XmlDocument release_by_product_dom() throws XMLDBException, Managed_exception, SAXException {
        // Same loading pattern, used for Product contexts.
        return ((Query_persistent_store) persistent_store)
                .load_fixture_xml_document(new Managed_document_id("/db/ima/cache/releaseByProduct.xml"));
    }

    private XmlDocument product_by_supplier_dom() throws XMLDBException, Managed_exception, SAXException {
        // Same loading pattern, used for Supplier contexts.
        return ((Query_persistent_store) persistent_store)
                .load_fixture_xml_document(new Managed_document_id("/db/ima/cache/productBySupplier.xml"));
    }

    private void emplace_paper_ids(Managed_document_id context_document_id) throws Managed_exception {
        // Any failure, including a parse error reported as SAXException, is wrapped as
        // Managed_exception for the constructor.
        try {
            emplace_ids(paper_by_release_dom(), context_document_id);
        } catch (Throwable e) {
            throw new Managed_exception(e);
        }
    }

    private void emplace_product_ids(Managed_document_id context_document_id) throws Managed_exception {
        try {
            emplace_ids(product_by_supplier_dom(), context_document_id);
        } catch (Throwable e) {
            throw new Managed_exception(e);
        }
    }

    private void emplace_ids(XmlDocument document, Managed_document_id context_document_id)
            throws Invalid_document_id_error {
        // Each root child stands for one context document, identified by its id attribute, and its
        // own child elements carry the referenced ids.
        List<XML_element> elements = document.getRootElement().child_elements();
        // The binary search compares absolute ids in natural sort order, so the cache's root
        // children must be sorted ascending by id in that order or matches are missed. A negative
        // index means the context is absent, and nothing is added.
        int index = ((SortOrder<String>) SortOrder.naturalSortOrder()).binsearch(0, elements.size(),
                context_document_id.absolute_id(), (int i) -> elements.get(i).attr_val("id"));
        if (index >= 0) {
            final Iterator<XML_element> child_iterator = elements.get(index).element_iterator();
            while (child_iterator.hasNext()) {
                final XML_element referencen_element = child_iterator.next();
                final String foreign_document_id = referencen_element.attr_val("id");
                // add() keeps the list sorted and skips ids already present; when the relation has
                // foreign constraints it writes no reference back to the context document.
                add(new Managed_document_id(foreign_document_id));
            }
        }

    }

    private static final Logger console_logger = LogUtils.console_logger(Managed_foreign_list.class.getName());

    private void emplace_release_ids(Managed_document_id context_document_id) throws Managed_exception {
        try {
            emplace_ids(release_by_product_dom(), context_document_id);
        } catch (Throwable e) {
            throw new Managed_exception(e);
        }
    }

    /**
     * Builds a query for either an XML database (also used when there is no store) or an SQL
     * store. For entities {paper}, the XML form is "for $r in
     * (collection('ima/Paper')/paper/Paper[f]|collection('ima/Paper')/Paper[f]) where exists($r[...])
     * return $r". It yields empty when there are no referenced entity names.
     */
    private final Optional<String> query() {
        // Foreign relation name, matched against the relation attribute of each Reference.
        final String relation = this.mrd.getForeignName();
        // Reassigned below for SQL, where it also gets regex escaping.
        String abs_context_id = context_document.id().absolute_id();
        StringBuffer query = new StringBuffer();
        String reference_filter = null;
        if (!context_document.has_persistent_store() || context_document.persistent_store().isXMLDB()) {
            query.append("for $r in "); //$NON-NLS-1$
            // The filter goes inside each path step's predicate and matches on id only; the
            // relation is checked in the where clause appended after the loop.
            reference_filter = String
                    .format("References/Reference/@id = '%s'", xquery_string(abs_context_id)) + ""; //$NON-NLS-1$
        } else if (context_document.has_persistent_store() && context_document.persistent_store().isSQLDB()) {
            query.append("WHERE ("); //$NON-NLS-1$
            // After SQL escaping, every '+' becomes two backslashes and a '+'. The SQL literal
            // reduces these to one backslash, so the REGEXP sees a literal plus; for example, a+b
            // is written as a\\+b in the query text.
            abs_context_id = sql_string(abs_context_id).replaceAll("\\+", "\\\\\\\\+");
            final String sql_relation = sql_string(relation);
            // Two alternatives cover both attribute orders of a reference element, id before
            // relation and relation before id. XmlData, the id and the relation are all
            // lowercased, so the match ignores case, and the doubled backslashes in the Java
            // literal reach the query as \\s.
            reference_filter = String.format(
                    "AND ((LOWER(XmlData) REGEXP '.+(<references\\\\s*>).*(<reference\\\\s*id\\\\s*=\\\\s*\"%s\"\\\\s*relation\\\\s*=\\\\s*\"%s\"\\\\s*/>).+')\n"
                            + "  OR (LOWER(XmlData) REGEXP '.+(<references\\\\s*>).*(<reference\\\\s*relation\\\\s*=\\\\s*\"%s\"\\\\s*id\\\\s*=\\\\s*\"%s\"\\\\s*/>).+'))",
                    abs_context_id.toLowerCase(), sql_relation.toLowerCase(), sql_relation.toLowerCase(),
                    abs_context_id.toLowerCase());
        }
        int index = 0;
        Set<String> names = entity_names();
        // With no referenced entity types there is nothing to search, so the caller skips the
        // query entirely.
        if (names.size() == 0) {
            return Optional.empty();
        }
        for (String name : names) {
            // the collection keeps the capitals of the entity's name (ima/FollowUp)
            String collection_name = Strings.capitalize(name).trim();
            // The lowercase form names the wrapping element in XQuery and the id prefix in SQL.
            name = name.toLowerCase().trim();
            if (!context_document.has_persistent_store()
                    || context_document.persistent_store().isXMLDB()) {
                // Each entity contributes a union of two paths, so elements under a lowercase
                // wrapper and elements at the collection root are both searched.
                query.append(String.format(
                        "(collection('ima/%s')/%s/%s[%s]|collection('ima/%s')/%s[%s])", collection_name, name,
                        collection_name, reference_filter, collection_name, collection_name, reference_filter));
                // Separators go only between entries: with two names exactly one ' | ' is written,
                // and none follows the last.
                if (index < names.size() - 1) {
                    query.append(" | "); //$NON-NLS-1$
                }
            } else if (context_document.has_persistent_store()
                    && context_document.persistent_store().isSQLDB()) {
                // %% yields a literal %, so the condition is a prefix match on the id path, for
                // example LIKE '/db/ima/paper%'.
                query.append(String.format("(LOWER(Id) LIKE '/db/ima/%s%%')", name));
                if (index < names.size() - 1) {
                    query.append("\n OR "); //$NON-NLS-1$
                }
            }
            index++;
        }
        if (!context_document.has_persistent_store() || context_document.persistent_store().isXMLDB()) {
            // The where clause checks that a single Reference carries both the context id and this
            // relation, which the path predicate alone does not test.
            query.append(
                    String.format(" where exists($r[References/Reference[@id='%s'][@relation='%s']])",
                            xquery_string(abs_context_id), xquery_string(relation))); //$NON-NLS-1$
            query.append(" return $r"); //$NON-NLS-1$
        } else if (context_document.has_persistent_store() && context_document.persistent_store().isSQLDB()) {
            // Closes the OR group opened by 'WHERE (' so that the reference filter applies to
            // every entity prefix.
            query.append(")\n"); //$NON-NLS-1$
            query.append(reference_filter);
        }
        return Optional.of(query.toString());
    }

    private static String xquery_string(String value) {
        // Escapes a value for a single-quoted XQuery literal: apostrophes are doubled and &
        // becomes &amp;, so O'Neil & Co gives O''Neil &amp; Co.
        return value.replace("&", "&amp;").replace("'", "''");
    }

    private static String sql_string(String value) {
        // Escapes a value for a single-quoted SQL literal: backslashes and apostrophes are
        // doubled, so a\b'c gives a\\b''c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
