/*
 * Runs XQuery strings against the root collection of an XMLDB_persistent_store and caches what
 * they return, keyed by the exact query text. queryResourceSet and queryDocument both go through
 * queryResourceSetImpl, which compiles the query via precompileQuery and executes it under the
 * store's read lock, then wraps the result in a delegating ResourceSet. queryDocuments turns a
 * result set into a list whose elements are parsed when read, and queryDocument builds one Saxon
 * tiny tree from a single-resource result. The service registers a listener with the store at
 * construction, and each store or delete event clears all four caches.
 */
package managed_data;

import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.SystemUtil;
import fad.xml.Runtime_stat;
import fad.xml.dom.XSL_20_transformer;

import java.util.AbstractList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;

import org.apache.lucene.search.BooleanQuery;
import org.exist.xmldb.LocalXPathQueryService;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.CompiledExpression;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_node;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_document;

/**
 * convenient XQuery operations on a persistent store should be provided by
 * this implementation.
 *
 */

public class XMLDB_xquery_service implements XQueryService {


    /**
     * Listener the constructor registers with the store; both of its callbacks clear every cache,
     * so results cached before a store or delete are not served after it.
     */
    private final Event_handler event_handler = new Event_handler();
    /**
     * These counters are static, so they total over all instances of this class. A hit is counted
     * only by queryResourceSet, while a miss is counted inside queryResourceSetImpl after a
     * successful execute, so queryDocument calls add misses too.
     */
    private static long xQueryCacheHits = 0;
    private static long xQueryCacheMisses = 0;

    private final LocalXPathQueryService queryService;

    /**
     * All four caches are synchronized LinkedHashMaps capped at 128 entries in insertion order.
     * The put that makes the size 129 evicts the key inserted earliest, even if that key was read
     * recently.
     */
    private final Map<String, CompiledExpression> xQueryExprCache;
    protected final Map<String, ResourceSet> resourceSetCache;
    protected final Map<String, XmlDocument> documentsCache;
    protected final Map<String, Integer> documentCountCache;
    private final XMLDB_persistent_store persistentStore;

    private class Event_handler implements Persistent_store_event_listener {

        @Override
        public void on_document_stored(Managed_document_id doc_id, File_line what, boolean exists) {

            clearCaches();
        }

        @Override
        public void on_documents_deleted(java.util.Collection<Managed_document_id> doc_ids, File_line what) {

            clearCaches();
        }

    }

    public XMLDB_xquery_service(XMLDB_persistent_store persistentStore) throws Managed_exception {

        try {
            
            Collection collection = persistentStore.root_collection();
            this.persistentStore = persistentStore;
            this.persistentStore.register(this.event_handler);
            // The service is cast to eXist's local XPath query service. If the root collection
            // returns another service type, the cast fails with ClassCastException, which the
            // catch below wraps as Managed_exception.
            queryService = (LocalXPathQueryService)collection.getService("XQueryService", "1.0");
    
            resourceSetCache = Collections.synchronizedMap(new LinkedHashMap<String, ResourceSet>(129, .075f) {
    
                @Override
                public ResourceSet put(String key, ResourceSet value) {

                    return super.put(key, value);
                }
    
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ResourceSet> eldest) {

                    // This is checked after each insertion, and returning true drops the eldest
                    // entry, so at most 128 result sets are kept.
                    return this.size() > 128;
                }
    
                @Override
                public ResourceSet remove(Object key) {

                    return super.remove(key);
                }
    
            });
    
            documentsCache = Collections.synchronizedMap(new LinkedHashMap<String, XmlDocument>(129, .075f) {
    
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, XmlDocument> eldest) {

                    return this.size() > 128;
                }
            });
            
            documentCountCache = Collections.synchronizedMap(new LinkedHashMap<String, Integer>(129, .075f) {
    
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {

                    return this.size() > 128;
                }
            });
    
            // Passing false states insertion order explicitly, which matches the other three
            // caches.
            xQueryExprCache = Collections.synchronizedMap(new LinkedHashMap<String, CompiledExpression>(129, .075f, false) {
    
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CompiledExpression> eldest) {

                    return this.size() > 128;
                }
            });
        } catch (Exception e) {
            throw new Managed_exception(e);
        }
    }

    /**
     * @return underlying persistent store
     */
    public XMLDB_persistent_store getPersistentStore() {

        return this.persistentStore;
    }

    /**
     * This undoes the escaping of angle brackets so that queries taken from XML text can compile;
     * other entities such as &amp; are left as they are.
     */
    protected String prepareQuery(String query) {

        return query.replaceAll("&gt;", ">").replaceAll("&lt;", "<");
    }

    /**
     * Each call gets a new adapter over the possibly cached result set, and elements are parsed
     * only when the list is read.
     */
    public List<XML_node> queryDocuments(String query) throws Managed_exception {

        return new ListAdapter(queryResourceSet(query));
    }

    /**
     * A result set is cached per exact query string, so queries that differ only in whitespace are
     * separate entries. Only a miss is timed and logged.
     */
    public ResourceSet queryResourceSet(String query) {

        Stopwatch stopwatch = Stopwatch.emplace_started();
        // Lifts Lucene's JVM-wide Boolean clause limit on every call, before any query runs, so
        // full-text queries that expand to many terms do not fail on the clause count.
        BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
        ResourceSet resourceSet = resourceSetCache.get(query);
        if (resourceSet == null) {

            resourceSetCache.put(query, resourceSet = queryResourceSetImpl(query));
            SystemUtil.logger.info("XQuery " + query + " time: " + stopwatch);
        } else {
            xQueryCacheHits++;
        }
        return resourceSet;
    }

    public long getQueryCacheMisses() {

        return xQueryCacheMisses;
    }

    public long getQueryCacheHits() {

        return xQueryCacheHits;
    }

    /**
     * Looks up xQueryExprCache by query text and otherwise compiles through runtime_stat, which
     * receives the compile callback; prepareQuery unescapes the angle brackets first. Compile
     * errors surface as a RuntimeException wrapping the XMLDBException.
     */
    private final CompiledExpression precompileQuery(String query, Runtime_stat runtime_stat) {

        CompiledExpression expression = xQueryExprCache.get(query);
        if (expression == null) {

            expression = runtime_stat.compile((u) -> {
                try {
                    return this.queryService.compile(this.prepareQuery(query));
                } catch (XMLDBException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        // The expression is reset on every return, so state from an earlier execute is cleared
        // before the caller runs it.
        expression.reset();

        return expression;
    }

    /**
     * Always compiles and executes, with no result-set cache lookup; each caller decides whether
     * to cache.
     */
    private ResourceSet queryResourceSetImpl(String query) {

        // The read lock is held across compile and execute, and the finally block releases it
        // whether or not either step throws.
        this.persistentStore.acquire_read();
        try {
            Runtime_stat runtime_stat = Runtime_stat.create(query);
            CompiledExpression expression = this.precompileQuery(query, runtime_stat);
            // readAccessCount and the miss counter rise only after execute returns. A failure is
            // rethrown as a RuntimeException whose message is the query text.
            return runtime_stat.run((u) -> {
                try {
                    ResourceSet resourceSet = resource_set_proxy(this.queryService.execute(expression));
                    this.persistentStore.readAccessCount++;
                    xQueryCacheMisses++;
                    return resourceSet;
                } catch (Throwable t) {
                    throw new RuntimeException(query, t);
                }
            });
        } catch (Throwable t) {
            throw t;
        } finally {
            this.persistentStore.release_read();
        }
    }

    /**
     * Wraps the engine's result set in an anonymous ResourceSet. Every method, including the
     * returned iterator, forwards to the wrapped set unchanged.
     */
    private ResourceSet resource_set_proxy(ResourceSet resource_set) {

        return new ResourceSet() {

            @Override
            public Resource getResource(long index) throws XMLDBException {

                return resource_set.getResource(index);
            }

            @Override
            public void addResource(Resource ro) throws XMLDBException {

                resource_set.addResource(ro);
            }

            @Override
            public void addAll(ResourceSet rs) throws XMLDBException {

                resource_set.addAll(rs);
            }

            @Override
            public void removeResource(long index) throws XMLDBException {

                resource_set.removeResource(index);
            }

            @Override
            public ResourceIterator getIterator() throws XMLDBException {

                ResourceIterator resourceIterator = resource_set.getIterator();
                return new ResourceIterator() {

                    @Override
                    public boolean hasMoreResources() throws XMLDBException {

                        return resourceIterator.hasMoreResources();
                    }

                    @Override
                    public Resource nextResource() throws XMLDBException {

                        return resourceIterator.nextResource();
                    }
                };
            }

            @Override
            public Resource getMembersAsResource() throws XMLDBException {

                return resource_set.getMembersAsResource();
            }

            @Override
            public long getSize() throws XMLDBException {

                return resource_set.getSize();
            }

            @Override
            public void clear() throws XMLDBException {

                resource_set.clear();
            }
        };
    }

    /**
     * Results are cached as built documents per query, apart from resourceSetCache, which this
     * path neither reads nor fills.
     */
    public XmlDocument queryDocument(String query) throws Managed_exception {

        try {
            XmlDocument document = documentsCache.get(query);

            if (document != null)
                return document;

            ResourceSet resourceSet = queryResourceSetImpl(query);

            long size = resourceSet.getSize();

            // Only more than one resource is rejected here. For an empty result, the
            // getResource(0) call below decides the outcome, and any exception from it is wrapped
            // in Managed_exception.
            if (size > 1)
                throw new Managed_exception(String.format("query %s returns %d resources but must return exectly one", query, size));

            // SAX events from the resource pass through Saxon's ReceivingContentHandler into a
            // TinyBuilder. Handler and builder share one pipeline configuration made from the XSLT
            // transformer's configuration, so the tree is built under that configuration.
            ReceivingContentHandler handler = new ReceivingContentHandler();

            PipelineConfiguration configuration = XSL_20_transformer.config.makePipelineConfiguration();
            TinyBuilder builder = new TinyBuilder(configuration);

            handler.setReceiver(builder);
            handler.setPipelineConfiguration(configuration);
            builder.setPipelineConfiguration(configuration);

            // startDocument is sent explicitly before the resource streams its content into the
            // handler.
            handler.startDocument();
            ((XMLResource) resourceSet.getResource(0)).getContentAsSAX(handler);

            // The builder's current root is taken after streaming ends and wrapped as a
            // Tiny_document, which is cached and returned.
            TinyDocumentImpl root = (TinyDocumentImpl) builder.getCurrentRoot().getRoot();
            Tiny_document merged = new Tiny_document(root);

            documentsCache.put(query, merged);

            return merged;

        } catch (Exception e) {

            // In debug mode the failing query is also reported before the exception is rethrown.
            if (SystemUtil.isDebugMode())
                Assert.debug("query failed %s", query);

            throw new Managed_exception(e);
        }
    }

    /**
     * Empties all four caches, and the event handler calls this after any stored or deleted
     * document. The static hit and miss counters are not reset.
     */
    public void clearCaches() {

        xQueryExprCache.clear();
        resourceSetCache.clear();
        documentsCache.clear();
        documentCountCache.clear();
    }

    /**
     * Read-only List view over a ResourceSet. Its size is read once at construction and cast to
     * int, and each get reparses resource i into a tiny DOM and returns its root element, so
     * reading the same index twice parses it twice. remove throws, and AbstractList rejects add
     * and set by default.
     */
    static private class ListAdapter extends AbstractList<XML_node> {

        private final ResourceSet rs;
        private final int size;

        private ListAdapter(ResourceSet rs) throws Managed_exception {

            try {
                this.rs = rs;
                this.size = (int) rs.getSize();
            } catch (XMLDBException e) {
                throw new Managed_exception(e);
            }
        }

        @Override
        public XML_node get(int i) {

            try {
                return XMLDB_persistent_store.sax_parse_as_tiny_dom((XMLResource)rs.getResource(i)).getRootElement();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public XML_node remove(int i) {

            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {

            return size;
        }
    }
}
