/*
 * Stores and loads managed XML documents in an embedded eXist database reached through the XML:DB
 * API, with one collection per entity below a configured root path. Construction writes a db.xml
 * configuration into the store directory, registers the database, and takes the collection, index
 * and XQuery services from the /db collection. Reads resolve an id to an XMLResource, using extra
 * lookups for fixtures, and stream it as SAX events into a Saxon tiny tree, a DOM, or a document
 * initializer; every resource parse passes through one method that holds a class-wide lock. Store
 * and remove paths wrapped here add a base62 content hash, take a class-wide fair write lock, move
 * the modification anchor and fire store events.
 */
package managed_data;

import core.Count_aware;

import fad.cache.impl.LocalCacheCoordinator;
import fad.lang.Resources;
import fad.util.Stopwatch;
import fad.util.SystemUtil;
import fad.xml.Runtime_stat;
import fad.xml.db.IDADatabase;
import fad.xml.dom.Document;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_20_transformer;
import fad.xml.dom.XSL_transformer;
import fad.xml.sax.TerminationException;
import fad.xml.sax.XML_sax_event_receiver;

import fusion.lang.Assert;
import fusion.lang.Files;
import fusion.lang.Objects;
import fusion.lang.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import galteza.io.CharSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.tiny.TinyBuilder;

import org.exist.storage.BrokerPool;
import org.exist.storage.txn.TransactionException;
import org.exist.storage.txn.TransactionManager;
import org.exist.storage.txn.Txn;
import org.exist.xmldb.EXistCollectionManagementService;
import org.exist.xmldb.DatabaseImpl;
import org.exist.xmldb.DatabaseInstanceManager;
import org.exist.xmldb.IndexQueryService;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_document;
import ixrerix.jaxp.SAX_document_builder;
import ixrerix.saxon.Tiny_document;

/**
 * Persistent store backed by an embedded eXist XML database.
 * 
 * <ul>
 * <li>The base class {@link Query_persistent_store} provides the query based document operations.
 * <li>Write operations (store/remove) are guarded by a shared read/write lock.
 * </ul>
 * 
 * @see    Managed_document
 */

public class XMLDB_persistent_store extends Query_persistent_store {

   /**
    * Passes cfgFile where the main constructor expects the store directory, with root_path as the
    * collection root, so db.xml and the journal are created inside that location.
    */
   public 
   XMLDB_persistent_store(final File cfgFile
      , final LocalCacheCoordinator cacheCoordinator, final ExecutorService executor_service)
      throws Managed_exception {
      
      this(cfgFile, root_path, cacheCoordinator, executor_service);
   }
   
   // Copy constructor sharing the database services of another store.
   public 
   XMLDB_persistent_store(final XMLDB_persistent_store clone
      , final ClassLoader loader, final String... language_codes) {
      
      // Reuses the registered database's services and transaction manager instead of registering a
      // new database, and writes no configuration; only the language codes given here reach the
      // base class.
      super(clone.cacheCoordinator, clone.executor_service(), language_codes);
      this.root_collection_path = clone.root_collection_path;
      this.directory = clone.directory;
      this.colService = clone.colService;
      this.dbiMgr = clone.dbiMgr;
      this.idxQueryService = clone.idxQueryService;
      this.xmldbQueryService = clone.xmldbQueryService;
      this.transaction_manager = clone.transaction_manager;
   }
   
   /**
    * Creates the database configuration in {@code directory} and registers the embedded database.
    * 
    * @param  directory
    * @param  root_collection_path
    * @param  cacheCoordinator
    * @param  executor_service
    * @throws Managed_exception
    */
   public 
   XMLDB_persistent_store(final File directory, final String root_collection_path
      , final LocalCacheCoordinator cacheCoordinator, final ExecutorService executor_service)
      throws Managed_exception {
      super(cacheCoordinator, executor_service);

      this.directory = directory;
      this.root_collection_path = root_collection_path;
      // Must run before the try below, because getConfiguration only names the db.xml this call
      // writes. Its IOExceptions come out as RuntimeException rather than Managed_exception, since
      // the call sits outside the try.
      this.create_configuration();
      try {          
         final File configurationFile = getConfiguration().getAbsoluteFile();
         // create_configuration has already made this directory; mkdirs then does nothing and
         // returns false.
         new File(getDirectory(), "journal").mkdirs();

         final DatabaseImpl database = new DatabaseImpl();
         // Registers eXist under the id used by the xmldb:exist URIs, with database creation
         // enabled when the files are absent and the canonical path of the freshly written
         // configuration.
         database.setProperty("database-id", "exist");
         database.setProperty("create-database", "true");
         database.setProperty("configuration", configurationFile.getCanonicalPath());
         DatabaseManager.registerDatabase(database);

         // The services are fetched once from /db and kept for the life of the store; all later
         // collection creation and removal goes through colService.
         final Collection      root = root_collection();
         this.colService  = (EXistCollectionManagementService)  Objects.cast(root.getService("CollectionManagementService", "1.0"));
         this.dbiMgr      = (DatabaseInstanceManager)            Objects.cast(root.getService("DatabaseInstanceManager", "1.0"));
         this.idxQueryService = (IndexQueryService)              Objects.cast(root.getService("IndexQueryService", "1.0"));
         // The XQuery service is given this store; the document count, resource set and document
         // caches used below are reached back through getXQueryService.
         this.xmldbQueryService = new XMLDB_xquery_service(this);

         // The transaction methods below all use this manager from eXist's broker pool.
         transaction_manager = BrokerPool.getInstance().getTransactionManager();
      }
      catch (final Exception e) {
         throw new Managed_exception(e);
      }
   }

   public String getName() { return "xmldb"; }
   
   @Override
   public
   XQueryService getXQueryService() { return this.xmldbQueryService; }

   /**
    * The caller owns the returned Txn and must end it with commit_transaction or
    * rollback_transaction.
    */
   public Txn begin_transaction() {
      return transaction_manager.beginTransaction();
   }

   public void rollback_transaction(final Txn txn) {
      transaction_manager.abort(txn);
   }
   
   public void commit_transaction(final Txn txn)
      throws Managed_exception {
      try {
         // A failed commit reaches callers as Managed_exception wrapping the TransactionException.
         transaction_manager.commit(txn);
      }
      catch (final TransactionException e) {
         throw new Managed_exception(e);
      }
   }

   @Override
   public void close()
      throws Managed_exception {
      SystemUtil.logger.log(Level.INFO, "start database shutdown");
      try {
         // If shutdown throws, the second log line is skipped and the error is rethrown wrapped.
         dbiMgr.shutdown();
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
      SystemUtil.logger.log(Level.INFO, "database shutdown finished");
   }

   public void preloadFastIndex() {
   }

   protected final Managed_document_id id(final String string_id)
      throws Invalid_document_id_error {
      // Parses the string and binds the id to this store, so later loads through it reach this
      // database.
      final Managed_document_id managed_id = Managed_document_id.get(string_id);
      managed_id.setPersistentStore(this);
      return managed_id;
   }

   public boolean is_fixture(final XMLResource resource)
      throws XMLDBException {

      // A resource counts as a fixture only by its document id prefix: "fixture-orders.xml" is
      // one, "orders.xml" is not.
      return resource.getDocumentId().startsWith("fixture-");
   }

   /**
    * Writes {@code db.xml} into the store directory, derived from the bundled {@code dbcfg.xml}.
    */
   private void create_configuration() {
      // Started before the try so the finally can log the elapsed time even when writing fails.
      final Stopwatch stopwatch = Stopwatch.emplace_started();
      try {
         // The dbcfg.xml template beside this class is loaded as a JAXP tree so its attributes can
         // be edited in place through XPath.
         final URL template = Resources.getResource(XMLDB_persistent_store.class, "dbcfg.xml");
         final XmlDocument document = Xml.load(
            Xml.xml_input_source(template.openStream(), template.toExternalForm()), Xml.DocumentType.JAXP_TREE);
         // a third of the available heap, in megabytes
         final long cache_size = Runtime.getRuntime().maxMemory() / 3L / 1024L / 1024L;
         // Worked example: a 3072 MiB maximum heap gives 3072 / 3 = 1024, written as "1024M"; the
         // integer divisions truncate, so a heap under 3 MiB yields "0M".
         document.xpath_elem("/exist/db-connection").attr_val("cacheSize", String.valueOf(cache_size).concat("M"));
         // eXist's data files are placed in the store directory, which is created right after,
         // before the database starts.
         document.xpath_elem("/exist/db-connection").attr_val("files", getDirectory().getAbsolutePath());
         getDirectory().mkdirs();
         // The journal directory is set under the store directory and written into the recovery
         // element.
         final XML_element recovery = document.xpath_elem("/exist/db-connection/recovery");
         final String journal_dir = Files.concat(getDirectory().getAbsolutePath(), "journal");
         new File(journal_dir).mkdirs();
         recovery.attr_val("journal-dir", journal_dir);
         // The edited tree is serialized and written as db.xml, the same file getConfiguration
         // names.
         final String xml_string = document.serialize(true);
         final File configuration = new File(getDirectory(), "db.xml");
         getDirectory().mkdirs();
         fad.util.io.Files.writeFile(configuration, xml_string);
      }
      catch (final FileNotFoundException e) {
         // FileNotFoundException is caught before its superclass IOException; both are rethrown
         // unchecked in the same way.
         throw new RuntimeException(e);
      }
      catch (final IOException e) {
         throw new RuntimeException(e);
      }
      finally {
         SystemUtil.logger.info("create db configuration " + stopwatch);
      }
   }

   public File getDirectory() {
      return directory;
   }

   public File getConfiguration() {
      // Builds the path create_configuration writes to, without checking that the file exists.
      return new File(directory, "db.xml");
   }

   @Override
   public int getResourceCount(final String entity_name)
      throws Exception {
      // The entity collection is created if absent, so an unknown entity reports the resource
      // count of a new, empty collection.
      return emplace_collection(entity_name).getResourceCount();
   }

   @Override
   public void clear()
      throws Exception {
      // With false, every resource directly in /db is removed; child collections are not visited,
      // since listResources lists only the resources of the collection itself.
      clearCollection(root_collection(), false);
   }

   /**
    * Removes the resources of {@code collection}; with {@code only_without_source} set,
    * only those whose root element has an empty {@code source} attribute.
    */
   private void clearCollection(final Collection collection, final Boolean only_without_source)
      throws Exception {
      // Names are taken once up front, so removing resources inside the loop does not change what
      // is iterated.
      final String[] names = collection.listResources();
      for (final String name : names) {
         final Resource resource = collection.getResource(name);
         if (!only_without_source) {
            collection.removeResource(resource);
         }
         else {
            final StringReader reader = new StringReader(resource.getContent().toString());
            // In filtered mode each resource's content is parsed into a Document only to read the
            // root's source attribute; the resource is removed when that value equals the empty
            // string.
            if (new Document(reader).getRootElement().getAttributeValue("source").equals("")) {
               collection.removeResource(resource);
            }
         }
      }
   }

   @Override
   public Collection root_collection()
      throws Managed_exception {
      try {
         // Opens /db as admin through the driver registered in the constructor; each call returns
         // a new Collection object.
         return DatabaseManager.getCollection("xmldb:exist:///db", "admin", "");
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
   }

   @Deprecated
   private final String normalizeCollectionPath(final String path) {
      // System paths such as "/db/system/config/x" are returned unchanged.
      if (path.startsWith("/db/system")) {
         return path;
      }
      // Other paths are checked by parsing them, with a dummy file name, as a document id; that
      // id's full path is appended to root_collection_path, and an unparsable path becomes a
      // RuntimeException.
      final Managed_document_id managed_id;
      try {
         // a dummy file name turns the collection path into a parsable document id
         managed_id = new Managed_document_id(fad.util.io.Files.addTrailingSeparator(path, '/') + "123.xml");
      }
      catch (final Invalid_document_id_error e) {
         throw new RuntimeException(e);
      }
      return root_collection_path.concat(managed_id.getFullPath());
   }

   private final Optional<Collection> collection(final String path)
      throws XMLDBException {
      // A null or empty path opens /db, any other path is normalized first; a missing collection
      // gives an empty Optional, since XML:DB getCollection returns null.
      final Optional<Collection> collection = Optional.ofNullable(DatabaseManager.getCollection("xmldb:exist://"
         + (Strings.isEmpty(path) ? "/db" : normalizeCollectionPath(path)), "admin", ""));
      // Output properties are set on every lookup, so each returned collection serializes
      // indented, with an XML declaration and the default encoding.
      if (collection.isPresent()) {
         configureCollection(collection.get());
      }
      return collection;
   }

   @Override
   public final Collection emplace_collection_by_path(final String path)
      throws Managed_exception {
      try {
         // The lookup uses the normalized path, while createCollection receives the path as given;
         // any failure, including a null from creation, is wrapped in Managed_exception.
         final Optional<Collection> existing = collection(path);
         if (!existing.isPresent()) {
            final Collection collection = colService.createCollection(path);
            Assert.checkNotNull(collection);
            configureCollection(collection);
            return collection;
         }
         return existing.get();
      }
      catch (final Exception e) {
         throw new Managed_exception(e);
      }
   }

   private void configureCollection(final Collection collection)
      throws XMLDBException {
      collection.setProperty("indent", "yes");
      collection.setProperty("encoding", getDefaultEncoding());
      collection.setProperty("omit-xml-declaration", "no");
   }

   @Override
   public Managed_document_id createId(final String entity_name)
      throws Managed_exception {
      // New ids use the store's id prefix.
      return create_id(entity_name, getIdPrefix());
   }

   private Managed_document_id create_id(final String entity_name, final String prefix)
      throws Managed_exception {
      try {
         // The entity collection is created if missing, so there is a collection for createId to
         // draw a name from.
         return create_id(emplace_collection(entity_name), prefix);
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
   }

   private final Managed_document_id create_id(final Collection collection, final String prefix)
      throws XMLDBException {
      final String collection_name = collection.getName();
      // Worked example: a collection named "/db/app/order" gives entity "order"; a name with no
      // slash is kept whole, since lastIndexOf returns -1 and substring starts at 0.
      final String entity_name = collection_name.substring(collection_name.lastIndexOf('/') + 1);
      // XML:DB createId yields a resource name unique within the collection, joined after the
      // prefix.
      final String document_id = Strings.join(new String[]{prefix, collection.createId()});
      final Managed_document_id managed_id = new Managed_document_id(entity_name, "", document_id);
      // Ids made here are never fixtures and are bound to this store.
      managed_id.fixture = false;
      managed_id.setPersistentStore(this);
      return managed_id;
   }

   @Override
   public boolean insertion_required(final Managed_document_id managed_id)
      throws Managed_exception {
      final String entity_name = managed_id.entity_name();
      try {
         // A missing entity collection answers false without creating it, since collection only
         // looks up; otherwise insertion is required exactly when no resource is found for the id.
         if (!collection(entity_name).isPresent()) {
            return false;
         }
         return xml_resource(managed_id) == null;
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
   }

   @Override
   public int documentCount(final String entity_name) {
      // Counts are cached per entity in the query service; a miss runs an id query that excludes
      // fixtures and stores its result.
      Integer count = ((XMLDB_xquery_service) getXQueryService()).documentCountCache.get(entity_name);
      if (count == null) {
         final Managed_fetch_request.ManagedIdFetchRequest request
            = new Managed_fetch_request.ManagedIdFetchRequest(entity_name);
         request.fixtures_result_type(Managed_fetch_request.Fixtures_result_type.EXCLUDE);
         // count runs the query and reads the result size without advancing the iterator.
         count = iterator(request).count();
         ((XMLDB_xquery_service) getXQueryService()).documentCountCache.put(entity_name, count);
      }
      return count;
   }

   private final String collection_path(final Managed_document_id managed_id) {
      // Takes the absolute id up to its last slash: "/a/b/c.xml" gives "/a/b". An id without a
      // slash makes substring throw StringIndexOutOfBoundsException.
      final String absolute_id = managed_id.absolute_id();
      return absolute_id.substring(0, absolute_id.lastIndexOf('/'));
   }

   @Override
   protected final Collection emplaceCollection(final Managed_document_id managed_id)
      throws Managed_exception {
      // The collection for the id is created on demand.
      return emplace_collection_by_path(collection_path(managed_id));
   }

   /**
    * Prefixed to normalized collection paths and appended to the system config path in setIndex.
    */
   private final String root_collection_path;
   private final IndexQueryService idxQueryService;
   private final EXistCollectionManagementService colService;
   private final DatabaseInstanceManager dbiMgr;
   private final XMLDB_xquery_service xmldbQueryService;
   private final File directory;
   private TransactionManager transaction_manager;

   /**
    * Runs the XQuery built from a fetch request lazily, on first use, and walks the resulting
    * resource set, turning each resource into an id that remembers its set and position.
    */
   public static class XMLDB_fetch_request_iterator extends Fetch_request_iterator_base
      implements Count_aware {
      private final XMLDB_persistent_store xml_db;
      private final Managed_fetch_request<Managed_document_id> fetch_request;
      private ResourceSet resource_set;
      private ResourceIterator resource_iterator;
      /**
       * -1 until the query has run.
       */
      private int count = -1;
      /**
       * Incremented before each nextResource, so the first resource gets 0; resources that yield
       * no id still advance it, so it always matches the position in the set.
       */
      private int index = -1;

      private
      XMLDB_fetch_request_iterator(final XMLDB_persistent_store xmlDB
         , final Managed_fetch_request<Managed_document_id> fetch_request) {
         this.xml_db          = xmlDB;
         this.fetch_request   = fetch_request;
      }

      /**
       * Forces the query so that resource_set is set before it is returned.
       */
      public ResourceSet resource_set() throws Managed_exception {
         resouce_iterator();
         return resource_set;
      }

      @Override
      public Query_persistent_store persistentStore() { return xml_db; }

      private ResourceIterator resouce_iterator()
         throws Managed_exception {
         // The query runs at most once per iterator; later calls reuse the stored iterator.
         if (this.resource_iterator != null) {
            return resource_iterator;
         }

         // The statement is built by Xquery_builder and run through the store's XQuery service.
         final String xquery_statement = Xquery_builder.build(fetch_request);
         this.resource_set = xml_db.query_resource_set(xquery_statement);
         try {
            // getSize returns a long and is narrowed to int here.
            this.count = (int) resource_set.getSize();
            this.resource_iterator = resource_set.getIterator();
         }
         catch (final XMLDBException e) {
            throw new Managed_exception(e);
         }
         return resource_iterator;
      }

      @Override
      public int count() {
         // runs the query if not done yet
         if (resource_iterator == null) {
            // count cannot throw checked exceptions, so query failures surface as
            // RuntimeException.
            try {
               resouce_iterator();
            }
            catch (final Managed_exception ex) {
               throw new RuntimeException(ex);
            }
         }
         return this.count;
      }

      @Override
      protected Managed_document_id computeNext() {
         try {
            // Resources that xmldb_resource_to_id cannot map are skipped; the first mappable one
            // is returned, and null once the set is exhausted.
            final ResourceIterator resourceIterator = resouce_iterator();
            while (resourceIterator.hasMoreResources()) {
               index++;
               final Resource resource = resourceIterator.nextResource();
               final Optional<XMLDB_managed_document_id> optional = xmldb_resource_to_id((XMLResource) resource);
               if (optional.isPresent()) {
                  final XMLDB_managed_document_id managed_document_id = optional.get();
                  // The weak reference lets fixture_xml_resource read the resource again by index
                  // without the id keeping the whole result set alive.
                  managed_document_id.resource_set = new WeakReference<ResourceSet>(resource_set);
                  managed_document_id.resource_set_index = index;
                  return managed_document_id;
               }
            }
            return null;
         }
         catch (Managed_exception | XMLDBException e) {
            // Checked errors are rethrown unchecked, since computeNext declares none.
            throw new RuntimeException(e);
         }
      }
   }

   @Override
   public XMLDB_fetch_request_iterator
   iterator(final Managed_fetch_request<Managed_document_id> request) {
      // Each call gives a fresh iterator whose query has not yet run.
      return new XMLDB_fetch_request_iterator(this, request);
   }

   @Override
   public <E> Fetch_request_result<E> execute(final Managed_fetch_request<E> request) {
      try {
         // The collections the request refers to are created before the result object is built; a
         // failure is rethrown unchecked.
         emplace_collections(request);
      }
      catch (final Managed_exception ex) {
         throw new RuntimeException(ex);
      }
      return new XMLDB_fetch_request_result<E>(request, this);
   }

   /**
    * Static, so one lock is shared by every store instance in the JVM; fair mode grants it in
    * arrival order, and reentrancy lets storeDocument reach the private store_xml_string, which
    * locks again, on the same thread.
    */
   private static final ReentrantReadWriteLock read_write_lock = new ReentrantReadWriteLock(/** fair */true);
   private final long acquire_read = 0L;
   private final long release_read = 0L;
   private final long acquire_write = 0L;
   private final long release_write = 0L;
   
   /** acquire_write().../release_write() protect the write operations on the database */ 
   public void acquire_read() { read_write_lock.readLock().lock(); }
   public void release_read() { read_write_lock.readLock().unlock(); }
   /**
    * Every acquire_write here is paired with release_write in a finally block, so a failed write
    * cannot leave the lock held.
    */
   public void acquire_write() { read_write_lock.writeLock().lock(); }
   public void release_write() { read_write_lock.writeLock().unlock(); }
   
   @Override
   public void clear_cache() {
      // Both fixture caches and the query service caches are emptied, so the next access reads
      // from the database again.
      fixture_id_to_tiny_dom.clear();
      fixture_xml_resource_maps.clear();
      xmldbQueryService.clearCaches();
   }
   
   @Override
   public void store_xml_resource(final Collection collection, final XMLResource resource)
      throws Managed_exception {
      // The base store operation runs entirely under the write lock, which is released even when
      // it throws.
      acquire_write();
      try {
         super.store_xml_resource(collection, resource);
      }
      finally {
         release_write();
      }
   }
   
   @Override
   protected void 
   remove_resource(final Collection collection
      , final Optional<XMLDB_managed_document_id> managed_document_id_opt
      , final Resource resource, final boolean store_remove)
      throws XMLDBException {
      acquire_write(); 
      try {
         super.remove_resource(collection, managed_document_id_opt, resource, store_remove);
      }
      finally {
         release_write(); 
      }
   }
   
   @Override
   protected void 
   remove_resources(final java.util.Collection<Managed_document_id> ids, final boolean store_remove)
      throws Managed_exception, XMLDBException {
      acquire_write(); 
      try {
         super.remove_resources(ids, store_remove);
      }
      finally {
         release_write(); 
      }
   }

   @Override
   public boolean 
   remove_documents(final java.util.Collection<Managed_document_id> id
      , final File_line file_line
      , final boolean remove_documents, final boolean notify) throws XMLDBException, Managed_exception {
      // Delegates without taking the lock itself.
      return super.remove_documents(id, file_line, remove_documents, notify);
   }
   
   @Override
   public boolean is_fixture(final Managed_document_id managed_document_id)
      throws Managed_exception {
      // A missing resource is not a fixture.
      final XMLResource xml_resource = xml_resource(managed_document_id);
      try {
         return null != xml_resource && is_fixture(xml_resource);
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
   }

   /** Map entity name => fixture resource map */  
   private final Map<String, Fixture_xml_resource_map>
      fixture_xml_resource_maps =
      Collections.synchronizedMap(new HashMap<>(8)); 
   
   /** empty collection */
   private final List<String> EMPTY_LIST = new ArrayList<>(0); 

   private XMLResource
   fixture_xml_resource(final Managed_document_id id)
      throws Managed_exception {
      final long ts = System.currentTimeMillis();
      try {
         final String entity_name = id.entity_name();
         final String document_id = id.document_id();
         // When entity and document id match ignoring case, e.g. entity "Settings" and id
         // "settings", "settings.xml" is read straight from the entity collection.
         if (entity_name.equalsIgnoreCase(document_id)) {
            final Collection collection = emplace_collection(entity_name);
            return xml_resource(collection, document_id.concat(".xml"));
         }
         // reuse the resource set the id was fetched from
         if (id instanceof XMLDB_managed_document_id) {
            final XMLDB_managed_document_id xmldb_id = (XMLDB_managed_document_id) id;
            // An id that came from a fetch iterator is read back from its result set by index
            // while that set is still reachable; a cleared reference falls through to the map
            // lookup.
            if (xmldb_id.resource_set != null) {
               final ResourceSet resource_set_object = xmldb_id.resource_set.get();
               final long index = xmldb_id.resource_set_index;
               if (null != resource_set_object) {
                  return (XMLResource) resource_set_object.getResource(index);
               }
            }
         }
         // One map per entity is created on the first fixture lookup and kept until clear_cache.
         Fixture_xml_resource_map xml_resource_map = fixture_xml_resource_maps.get(entity_name);         
         if (xml_resource_map == null) {
            fixture_xml_resource_maps.put(entity_name, xml_resource_map
               = new Fixture_xml_resource_map(this, entity_name));
         }
         return xml_resource_map.get(id);
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
   }

   /**
    * Looks up the resource, trying the fixture lookup first for potential fixtures.
    * 
    * @param  id
    * @return XMLResource or {@code null}
    */
   private XMLResource 
   xml_resource_impl(final Managed_document_id id) {
      try {
         final String entity_name = id.entity_name();
         final String file_name = id.file_name();
         final String collection_path = collection_path(id);
         // The id's collection is created if absent, even when the fixture lookup answers.
         final Collection collection = emplace_collection_by_path(collection_path);
         XMLResource result = null;
         // Potential fixtures try the fixture lookup first; a null result or a non-fixture id
         // falls back to the plain lookup by file name. Any failure surfaces as RuntimeException.
         if (id.potential_fixture()) {
            result = fixture_xml_resource(id);
         }
         if (result == null) {
            result = xml_resource(collection, file_name);
         }
         return result;
      }
      catch (final Exception ex) {
         throw new RuntimeException(ex);
      }
   }
   
   @Override
   public XMLResource
   xml_resource(final Managed_document_id id) {
      // An id without an entity name answers null without touching the database.
      if (!id.hasEntityName())
         return null;
      // The lookup is timed and recorded under "xmldb:" plus the absolute id.
      return Runtime_stat.create("xmldb:".concat(id.absolute_id()))
         .run(p -> xml_resource_impl(id));
   }

   @Override
   public final String xml_string(final String id)
      throws Managed_exception {
      // Keeps the XML declaration.
      return xml_string(id, false);
   }
   
   /**
    * @param  skip_header removes the XML declaration
    * @return the content or {@code null} if the resource does not exist
    */
   public final String xml_string(final String id, final boolean skip_header)
      throws Managed_exception {
      try {
         // The string is parsed into an id; an absent resource gives null.
         final XMLResource xml_resource = xml_resource(new Managed_document_id(id));
         if (null == xml_resource)
            return null;

         String xml_content = xml_resource.getContent().toString();
         if (skip_header) {
            // Worked example: "<?xml version=\"1.0\"?>\n<a/>" becomes "<a/>". The match is
            // non-greedy, stopping at the first "?>", and it also removes any processing
            // instruction whose name starts with xml, such as <?xml-stylesheet ...?>.
            xml_content = xml_content.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
         }
         return xml_content;
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
   }

   /**
    * May return null.
    */
   @Deprecated
   public String loadXmlString(final Managed_document_id id)
      throws Managed_exception {

      // Looks the document up by its full absolute id, keeping the XML declaration.
      return xml_string(id.absolute_id());
   }

   /**
    * May return null.
    */
   private XMLResource xml_resource(final Collection collection, final String file_name) {
      XMLResource xml_resource = null;
      try {
         // XML:DB getResource returns null for a missing name, which is passed on.
         xml_resource = (XMLResource) collection.getResource(file_name);
         return xml_resource;
      }
      catch (final Throwable ex) {
         // Any Throwable, not only XMLDBException, is rethrown here.
         fad.util.Assert.debug("XMLDB_persistent_store - getXmlResource error " + file_name);
         throw new RuntimeException(ex);
      }
      finally {
         // Incremented in the finally block, so each attempt counts, including misses and
         // failures.
         readAccessCount++;
         // Only in IDE mode, and only for found resources, is the access recorded under
         // "collectionName/fileName".
         if (xml_resource != null && SystemUtil.IDE_MODE) {
            try {
               String fileName = collection.getName().concat("/").concat(file_name);
               PersistentStoreStat.get(XMLDB_persistent_store.this).countResourceAccess(fileName);
            }
            catch (XMLDBException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * Creates a SAX handler that builds a Saxon tiny tree.
    */ 
   private static ReceivingContentHandler
   create_receiving_tiny_handler() {
      // Builds the tree without a system id.
      return create_receiving_tiny_handler(null);
   }

   /// Saxon 9.9 keeps the system id a tiny tree is built with (a later different one is refused): it is given here.
   private static ReceivingContentHandler
   create_receiving_tiny_handler(final String system_id) {
      // The builder uses a pipeline from the XSL 2.0 transformer's Saxon configuration; the
      // handler turns SAX events into Saxon events for the TinyBuilder, from which the root is
      // read after parsing.
      final PipelineConfiguration pipeConfig = XSL_20_transformer.config.makePipelineConfiguration();
      final TinyBuilder receiver = new TinyBuilder(pipeConfig);
      receiver.setSystemId(system_id);
      final ReceivingContentHandler receivingContentHandler = new ReceivingContentHandler();
      receivingContentHandler.setPipelineConfiguration(pipeConfig);
      receivingContentHandler.setReceiver(receiver);
      return receivingContentHandler;
   }

   /**
    * Read and written only inside PARSE_LOCK; true only while a parse is running.
    */
   private static boolean do_parse = false;
   
   /**
    * Lock serializing all parses; {@code do_parse} detects a nested call.
    */
   private static final Object PARSE_LOCK = new Object();

   private static void 
   parse(final XMLResource xmlResource, final XML_sax_event_receiver saxHandler) {
      // Class-wide monitor, so all resource parses in the JVM run one at a time. Monitors are
      // reentrant, so a handler that calls parse on the same thread enters, finds do_parse set and
      // gets IllegalStateException.
      synchronized (PARSE_LOCK) {
         if (do_parse) {
            final String msg = "it is not allowed for the XMLDB_persistent_store::parse function to call itself";
            SystemUtil.logger.severe(msg);
            throw new IllegalStateException(msg);
         }
         do_parse = true;
         try {
            // The receiver gets startDocument from here before getContentAsSAX streams the
            // resource content.
            saxHandler.startDocument();
            xmlResource.getContentAsSAX(saxHandler);
         }
         catch (final XMLDBException ex) {
            // A TerminationException cause means the receiver ended the parse on purpose, and it
            // is dropped silently. A SAXException cause only reaches the debug log and is not
            // rethrown, so the caller keeps whatever the handler collected. Other
            // XMLDBExceptions are rethrown.
            if (!(ex.getCause() instanceof TerminationException)) {
               if (ex.getCause() instanceof SAXException) {
                  fad.util.Assert.debug("%s: sax parse error: %s"
                     , xmlResource, ex.getCause().getMessage());
                  fad.util.Assert.debug(ex);
               }
               else {
                  throw new RuntimeException(ex);
               }
            }
         }
         catch (final SAXException ex) {
            // A SAXException thrown by startDocument is rethrown unchecked.
            throw new RuntimeException(ex);
         }
         finally {
            // Reset in finally so a failed parse does not block later ones.
            do_parse = false;
         }
      }
   }

   /**
    * {@code XMLResource} to  {@code SAX-Events} 
    */
   public static Tiny_document 
   sax_parse_as_tiny_dom(final XMLResource xmlResource)
      throws XMLDBException, SAXException {
      // Builds the tree without a system id.
      return sax_parse_as_tiny_dom(xmlResource, (String)null);
   }

   private static Tiny_document 
   sax_parse_as_tiny_dom(final XMLResource xmlResource, final String system_id)
      throws XMLDBException, SAXException {
      
      ReceivingContentHandler saxHandler = create_receiving_tiny_handler(system_id);
      final XML_sax_event_receiver sax_event_receiver = new XML_sax_event_receiver(saxHandler);
      parse(xmlResource, sax_event_receiver);
      // Retry rule: when the first pass saw at most one element, such as only the root, the
      // resource is parsed again into a fresh builder and the first tree is discarded; a fresh
      // handler is needed because the old builder already holds a tree.
      if (sax_event_receiver.element_count() <= 1) {
         saxHandler = create_receiving_tiny_handler(system_id);
         parse(xmlResource, new XML_sax_event_receiver(saxHandler));
      }
      // The root is read from whichever builder ran last.
      final NodeInfo nodeInfo = ((TinyBuilder) saxHandler.getReceiver())
         .getCurrentRoot();
      return new Tiny_document(nodeInfo);
   }
   
   /**
    * {@code XMLResource} to  {@code SAX-Events} 
    */
   private static Tiny_document 
   sax_parse_as_tiny_dom(final XMLResource xmlResource, final ContentHandler ch)
      throws SAXException, XMLDBException {
      
      ReceivingContentHandler saxHandler = create_receiving_tiny_handler();
      // The receiver is built over both ch and the tiny handler; on a retry the same ch is passed
      // again, so it sees the document twice.
      final XML_sax_event_receiver sax_event_receiver = new XML_sax_event_receiver(ch, saxHandler);
      parse(xmlResource, sax_event_receiver);
      if (sax_event_receiver.element_count() <= 1) {
         saxHandler = create_receiving_tiny_handler();
         parse(xmlResource, new XML_sax_event_receiver(ch, saxHandler));
      }
      final NodeInfo nodeInfo = 
         ((TinyBuilder) saxHandler.getReceiver()).getCurrentRoot();
      return new Tiny_document(nodeInfo);
   }

   /**
    * {@code XMLResource} to {@code DOM} 
    */
   public static JAXP_document
   sax_parse_as_jaxp_dom(final XMLResource xmlResource, ContentHandler ch) {
      SAX_document_builder documentBuilder = new SAX_document_builder();
      // A null ch is replaced by an empty XML_sax_event_receiver.
      if (null == ch)
         ch = new XML_sax_event_receiver();
      final XML_sax_event_receiver sax_event_receiver = new XML_sax_event_receiver(ch, documentBuilder);
      parse(xmlResource, sax_event_receiver);
      if (sax_event_receiver.element_count() <= 1) {
         // The retry assigns a new builder to documentBuilder, so getDocument below reads the
         // second pass.
         parse(xmlResource, new XML_sax_event_receiver(ch, documentBuilder = new SAX_document_builder()));
      }
      final org.w3c.dom.Document document = documentBuilder.getDocument();
      return new JAXP_document(document);
   }

   /**
    * {@code XMLResource} to {@code DOM} 
    */
   public static JAXP_document 
   sax_parse_as_jaxp_dom(final XMLResource xmlResource)
      throws XMLDBException {

      return sax_parse_as_jaxp_dom(xmlResource, null);
   }
   
   /**
    * Keyed by id, filled by load_fixture_xml_document and emptied by clear_cache.
    */
   private final Map<Managed_document_id, XmlDocument> fixture_id_to_tiny_dom = 
      Collections.synchronizedMap(new HashMap<Managed_document_id, XmlDocument>());
   
   @Override
   public XmlDocument load_fixture_xml_document(final Managed_document_id id)
      throws Managed_exception {

      XmlDocument result = fixture_id_to_tiny_dom.get(id);
      if (result == null) {
         // Fixtures are cached as tiny trees, so later calls return the same XmlDocument instance.
         result = load_xml_document(id, Xml.DocumentType.TINY_TREE);
         fixture_id_to_tiny_dom.put(id, result);
      }
      return result;
   }

   /**
    * Returns {@code Managed_document}
    *  DocumentType.JAXP_TREE
    */
   private <E extends Managed_document> E
   load_xml_document(
         final Managed_document_id id
      , final E                                                unmarshalledDocument)
         throws Managed_exception {

      // Requests a JAXP tree with no caller-supplied initializer.
      return load_xml_document(id, unmarshalledDocument, null, Xml.DocumentType.JAXP_TREE);
   }
   
   /*
    * Returns {@code Managed_document}
    * DocumentType.JAXP_TREE
   */
   private <E extends Managed_document> E
   load_xml_document(
         final Managed_document_id id, final E                              unmarshalledDocument
      ,  Managed_document_sax_initializer<E> managed_document_sax_initializer) 
         throws Managed_exception {

      // Requests a JAXP tree and keeps the caller's initializer.
      return load_xml_document(id, unmarshalledDocument, managed_document_sax_initializer, Xml.DocumentType.JAXP_TREE);
   }

   /*
    * Returns {@code Managed_document}
   */
   private <E extends Managed_document> E
   load_xml_document(
         final Managed_document_id id, final E unmarshalledDocument
      , Managed_document_sax_initializer<E> 
         managed_document_sax_initializer, Xml.DocumentType documentType)
         throws Managed_exception {
      
      try {
         // An absent resource gives null before any parsing.
         final XMLResource xml_resource = xml_resource(id);
         if (xml_resource == null)
            return null;
         
         // The fixture check decides the tree type and is later copied onto the loaded document's
         // id.
         final boolean is_fixture = is_fixture(xml_resource); 
         // fixtures are always loaded as tiny trees
         if (is_fixture) {
            documentType = Xml.DocumentType.TINY_TREE;
         }
         // Marks the id as stored.
         id.insertion_required(false);
         // A null document means the allocator creates the target; with a document given, a new
         // initializer targets it unless the caller supplied one, which is then used as it is.
         boolean initial = unmarshalledDocument == null;
         if (initial) {
            managed_document_sax_initializer
               = new Managed_document_allocator<E>(Managed_document.StateType.RICH, id);
         }
         else {
            if (managed_document_sax_initializer == null) {
               managed_document_sax_initializer = new Managed_document_sax_initializer<E>(Managed_document.StateType.RICH, id);
               managed_document_sax_initializer.target_document(unmarshalledDocument);
            }
         }

         XmlDocument result;
         // JAXP is used only when requested for a non-fixture; every other type builds a tiny
         // tree.
         switch (documentType) {
            case JAXP_TREE: {
               result = sax_parse_as_jaxp_dom(xml_resource, managed_document_sax_initializer);
               break;
            }
            default: {
               result = sax_parse_as_tiny_dom(xml_resource, managed_document_sax_initializer);
            }
         }
         // The target is read from the initializer after parsing; on the initial path the
         // allocator created it.
         final E unmarshalled_document = managed_document_sax_initializer.target_document();
         // The root, RICH state, store binding and id flags are set before on_turn_into_rich runs,
         // so that hook sees the finished state.
         unmarshalled_document.xml_root_element = result.getRootElement();
         unmarshalled_document.state = Managed_document.StateType.RICH;
         unmarshalled_document.assign(this);
         unmarshalled_document.id().fixture = is_fixture; 
         unmarshalled_document.id().insertion_required(false);
         unmarshalled_document.on_turn_into_rich();
         unmarshalled_document.transform_flag(true);
         return unmarshalled_document;
      }
      catch (final XMLDBException ex) {
         throw new Managed_exception(ex);
      }
      catch (final SAXException ex) {
         // The SAXException is not attached as cause; the message only names the id.
         throw new Managed_exception("sax parse exception on loading %s", id);
      }
   }

   @Override
   public XmlDocument
   load_xml_document(final Managed_document_id id, final Xml.DocumentType documentType)
      throws Managed_exception {
      
      try {
         final XMLResource xml_resource = xml_resource(id);
         if (xml_resource == null)
            return null;

         XmlDocument result = null;
         switch (documentType) {
            case JAXP_TREE: {
               final JAXP_document doc = sax_parse_as_jaxp_dom(xml_resource);
               result = doc;
               break;
            }
            default: {
               // The tiny tree gets the absolute id as its system id when built, since Saxon keeps
               // the first one; systemId is then set on both tree kinds.
               final Tiny_document doc = sax_parse_as_tiny_dom(xml_resource, id.absolute_id());
               result = doc;
            }
         }
         result.systemId(id.absolute_id());
         return result;
      }
      catch (final XMLDBException ex) {
         throw new Managed_exception(ex);
      }
      catch (final SAXException ex) {
         throw new Managed_exception(ex);
      }
   }

   @Override
   protected
   void on_change_modification_anchor(final long anchor) {
      // Runs the base handling first, then records the anchor in IDADatabase.lastWriteAccess and
      // drops the cached resource sets and documents, so later queries run against the database
      // again.
      super.on_change_modification_anchor(anchor);
      IDADatabase.lastWriteAccess = anchor;
      ((XMLDB_xquery_service) getXQueryService())
         .resourceSetCache.clear();
      ((XMLDB_xquery_service) getXQueryService())
         .documentsCache.clear();
   }
   
   @Override
   public void remove_all_by_entity_name(final java.util.Collection<String> entity_names)
      throws Managed_exception {

      // The whole loop runs under the write lock.
      acquire_write(); 
      try {
         for (final String entity_name : entity_names) {
            // Missing collections are skipped; an existing one is removed with all its content and
            // recreated empty by emplace_collection, whose non-null result Optional.of only wraps.
            final Optional<Collection> optional_collection = collection(entity_name);
            if (!optional_collection.isPresent()) {
               continue;
            }
            colService.removeCollection(optional_collection.get().getName());
            Optional.of(emplace_collection(entity_name));
         }
         xmldbQueryService.clearCaches();
         // Listeners get every requested name, including the ones skipped as missing.
         fireDocumentTypesRemoved(entity_names);
      }
      catch (final XMLDBException ex) {
         throw new Managed_exception(ex);
      }
      finally {
         release_write(); 
      }
   }

   @Override
   public ResourceSet
   queryResourceSet(final String query)
      throws Managed_exception {
      // Delegates to the store's XQuery service.
      return getXQueryService().queryResourceSet(query);
   }

   @Override
   public XmlDocument queryDocument(final String query)
      throws Managed_exception {
      return getXQueryService().queryDocument(query);
   }

   @Override
   public List<XML_node> queryDocuments(final String query)
      throws Managed_exception {
      return getXQueryService().queryDocuments(query);
   }
   
   @Override
   public boolean
   refresh(final Managed_document document, final Managed_document.StateType requested_state)
         throws Managed_exception {

      try {
         switch (requested_state) {
            // Reloads into the given document; true when the resource exists, otherwise the break
            // leads to false.
            case RICH: {
               final Managed_document rich_document = load_xml_document(document.id(), document);
               if (null != rich_document) {
            	   return true;
               }
               break;
            }
            case THIN: {
               // THIN parses with the configuration's marshaller, retrying with a new one when at
               // most one element was seen, then turns the document THIN and answers true.
               final XMLResource xml_resource = xml_resource(document.id());
               final Managed_document_marshaller saxHandler = document.configuration()
                  .saxMarshaller(document);
               parse(xml_resource, saxHandler);
               if (saxHandler.element_count() <= 1) {
                  parse(xml_resource, document.configuration().saxMarshaller(document));
               }
               document.turn_into(Managed_document.StateType.THIN);
               return true;
            }
            // Other states answer true without reading anything.
            default: {
               return true;
            }
         }
      }
      catch (final Exception ex) {
         // Any failure, unchecked ones included, is wrapped in Managed_exception.
         throw new Managed_exception(ex);
      }
      return false;
   }
      
   @Override
   public <E extends Managed_document>
   E load(final Managed_document_id id, final E document, final Managed_document.StateType requested_state)
      throws Managed_exception {
      // No initializer is supplied.
      return load(id, document, null, requested_state);
      
   }
   
   /**
    * Loads the document with the given id in the requested state.
    * 
    * @param <E>
    * @param  id
    * @param  document target document or {@code null} to allocate a new one
    * @param  managed_document_sax_initializer
    * @param  requested_state
    * @return {@code E extends Managed_document} or {@code null} if not found
    * @throws Managed_exception
    */ 
   public <E extends Managed_document> E 
   load(final Managed_document_id id, final E document
      , final Managed_document_sax_initializer<E> managed_document_sax_initializer
      , final Managed_document.StateType requested_state)
      throws Managed_exception {

      E unmarshalled;
      try {
         // RICH goes through load_xml_document; THIN and TRANSIENT parse with an initializer into
         // the given document, or into a newly allocated one when the document is null; any other
         // state gives null.
         switch (requested_state) {
            case RICH: {
               return load_xml_document(id, document, managed_document_sax_initializer);
            }
            case THIN:
            case TRANSIENT: {
               final XMLResource xml_resource = xml_resource(id);
               if (xml_resource == null) {
                  SystemUtil.logger.warning(String.format(
                       "XmlDbPersistentStore.load(%s) not found:"
                     , id));
                  return null;
               }
               if (null != document) {
                  unmarshalled = unmarshalling(requested_state, xml_resource, document);
               }
               else {
                  unmarshalled = unmarshalling(id, requested_state, xml_resource);
               }
               // The unmarshalled document is bound to this store before the state transition hook
               // runs.
               unmarshalled.assign(this);
               unmarshalled.on_state_transition(requested_state);
               break;
            }

            default: {
               return null;
            }
         }
      }
      finally {
         // The given document is bound to this store even when null is returned or an exception
         // escapes.
         if (document != null) {
            document.assign(this);
         }
      }
      return unmarshalled;
   }

   private final ResourceSet query_resource_set(final String computedXquery) throws Managed_exception {
      
      // Runs the statement through the store's XQuery service.
      return getXQueryService().queryResourceSet(computedXquery);
   }

   private <E extends Managed_document> 
   E unmarshalling(final Managed_document_id id, final Managed_document.StateType requested_state
         , final XMLResource xml_resource) throws Managed_exception {
      // The allocator creates the target itself; a retry uses a fresh allocator, and bit 0 is
      // cleared in the finally block on the target of whichever allocator ran last, even when
      // parsing threw.
      Managed_document_allocator saxInitializer
         = new Managed_document_allocator(requested_state, id);
      try {
         parse(xml_resource, saxInitializer);
         if (saxInitializer.element_count() <= 1) {
            parse(xml_resource, saxInitializer = new Managed_document_allocator(requested_state, id));
         }
      }
      finally {
         saxInitializer.target_document().setBit(0, false);
      }
      // Unchecked cast to the caller's type E.
      return (E) saxInitializer.target_document();
   }

   private <E extends Managed_document>
   E unmarshalling(
        final Managed_document.StateType requested_state
      , final XMLResource xmlResource
      , final E document
   )
         throws Managed_exception {

      // A null resource gives null.
      if (xmlResource != null) {
         // The id is rebuilt from the resource, not taken from the document; a failed mapping
         // raises IllegalStateException.
         final Optional<XMLDB_managed_document_id> managed_id = xmldb_resource_to_id(xmlResource);
         if (!managed_id.isPresent())
            throw new IllegalStateException("id allocation failed");

         Managed_document_sax_initializer saxDeserializer
             = new Managed_document_sax_initializer(requested_state, managed_id.get());
         saxDeserializer.target_document(document);
         try {
            parse(xmlResource, saxDeserializer);
            // The retry targets the same document object, so the second pass writes into what the
            // first pass filled.
            if (saxDeserializer.element_count() <= 1) {
               saxDeserializer
                  = new Managed_document_sax_initializer(requested_state, managed_id.get());
               saxDeserializer.target_document(document);
               parse(xmlResource, saxDeserializer);
            }
         }
         catch (final Throwable ex) {
            // Any Throwable from parsing is logged and rethrown unless it wraps a
            // TerminationException, in which case the document is still returned.
            if (!(ex.getCause() instanceof TerminationException)) {
               fad.util.Assert.debug(ex);
               throw new RuntimeException(ex);
            }
         }
         finally {
            // Bit 0 is cleared on the document whatever the parse outcome.
            document.setBit(0, false);
         }

         return document;
      }
      return null;
   }
   
   @Override
   @Deprecated
   protected Object convert(final String name, final Object record_or_xml_resource)
         throws Managed_exception {
      Object converted = record_or_xml_resource;
      // Only names outside /db/system and /db/configuration have an XMLResource turned into a THIN
      // Managed_document; everything else reaches the base conversion as it is.
      if (!name.startsWith("/db/system") && !name.startsWith("/db/configuration")) {
         if (converted instanceof XMLResource) {
            converted = unmarshalling(Managed_document.StateType.THIN, (XMLResource) converted, new Managed_document());
         }
      }
      return super.convert(name, converted);
   }

   @Override
   public void store(final Managed_document document, final File_line file_line)
      throws Managed_exception {

      Managed_document_id managed_id = document.id();
      // An id not bound to this store is replaced by a new one in the entity's base collection
      // before storing.
      if (managed_id.persistent_store() != this) {
         managed_id = createId(document.configuration().entity_base_name());
         document.id(managed_id);
      }
      storeDocument(emplaceCollection(managed_id), document, file_line);
   }

   @Override
   protected
   void storeDocument(final Collection collection, final Managed_document document, final File_line file_line)
      throws Managed_exception {
      
      try {
         Assert.checkNotNull(document);
         final Managed_document_id managed_id = document.id();
         // Whether the document is new is decided before anything is written.
         final boolean is_new = (null == collection.getResource(managed_id.file_name()));
         final String xml_string;
         // A mutable root gets the hash set in place on its DOM element and is then serialized;
         // otherwise it is serialized, parsed again with the hash added, and serialized once more.
         if (document.xml_root_element().isMutable()) {
            inject_hash((org.w3c.dom.Element) document.xml_root_element().underlying_impl());
            xml_string = document.xml_root_element().serialize(true);
         }
         else {
            xml_string = new JAXP_document(inject_hash(document.xml_root_element().serialize(true)))
               .getRootElement().serialize(true);
         }
         // Listeners hear should_store before the write and post-store after it.
         fire_document_should_store(document.id(), is_new);
         // The private overload writes the string as it is, since the hash is already in it, under
         // the write lock, and always moves the modification anchor.
         store_xml_string(collection, managed_id, xml_string);
         managed_id.setPersistentStore(this);
         document.assign(this);
         firePostDocumentStore(document.id(), file_line, is_new);
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
   }

   /**
    * Stores {@code source} as {@code collection.xconf} of the root collection's index configuration.
    */
   public void setIndex(final CharSource source)
      throws Exception {
      final StringBuilder content = new StringBuilder();
      source.copyTo(content);
      // Paths are joined by plain concatenation with no separator: a root path "/app/" gives
      // "/db/system/config/app/collection.xconf".
      final Managed_document_id config_id = Managed_document_id.get("/db/system/config"
         .concat(root_collection_path).concat("collection.xconf"));
      final Collection collection = emplace_collection_by_path("/db/system/config".concat(root_collection_path));
      final String file_name = config_id.file_name();
      XMLResource xml_resource = (XMLResource) collection.getResource(file_name);
      // An existing configuration resource is overwritten; otherwise a new one is created.
      if (xml_resource == null) {
         xml_resource = (XMLResource) collection.createResource(file_name, XMLResource.RESOURCE_TYPE);
      }
      xml_resource.setContent(content.toString());
      collection.storeResource(xml_resource);
   }

   public void reset()
      throws Managed_exception {
      xmldbQueryService.clearCaches();
   }

   // collects the 'id' attributes of the elements directly below the root
   private static class ID_sax_event_receiver extends XML_sax_event_receiver {

      /**
       * Ids in document order; a child without an id attribute adds null.
       */
      List<String> ids = new ArrayList<String>(256);

      /**
       * 1 while inside the root, 2 inside its direct children.
       */
      int level = 0;

      @Override
      public void endElement(final String uri, final String localName, final String qName) {
         level--;
      }

      @Override
      public void startElement(final String uri, final String localName, final String qName
         , final Attributes attributes)
         throws SAXException {
         level++;
         // Only elements that open at depth 2, the root's direct children, contribute.
         if (level == 2) {
            final String id = attributes.getValue("id");
            ids.add(id);
         }
      }

      List<String> ids() {
         return ids;
      }
   }
   
   private static void
   inject_hash(final org.w3c.dom.Element entity)
      throws Managed_exception {
      try {
         // The element is streamed through the transformer into the hash generator, then the
         // base62 form of the generated code is set as its hash attribute.
         final Receiving_hash_generator hash_gen = 
            new Receiving_hash_generator();
         XSL_transformer.create().transform(new DOMSource(entity), new SAXResult(hash_gen));
         entity.setAttribute("hash", to_base62(hash_gen.generated_content_code()));
      }
      catch (final XSLException e) {
         throw new Managed_exception(e);
      }
   }
   
   private static org.w3c.dom.Document 
   inject_hash(final String xml_string) throws Managed_exception {
      try {
         final Receiving_hash_generator hash_gen = 
            new Receiving_hash_generator();
         final SAX_document_builder         dom_builder = new SAX_document_builder();
         // One transformer pass feeds both the hash generator and the DOM builder; the hash is
         // then set on the new document's root.
         final XML_sax_event_receiver saxEventReceiver  = 
            new XML_sax_event_receiver(hash_gen, dom_builder);
         XSL_transformer.create().transform(
            new StreamSource(new StringReader(xml_string)), new SAXResult(saxEventReceiver));
         final String hash_value = to_base62(hash_gen.generated_content_code());
         final long t1_end = System.currentTimeMillis();
         final org.w3c.dom.Document document = dom_builder.getDocument();
         final Element root_element = document.getDocumentElement();
         root_element.setAttribute("hash", hash_value);
         return document;
      }
      catch (final XSLException e) {                  
         throw new Managed_exception(e);
      }
   }

   /**
    * Matches lastChange with double or single quotes and optional spaces around "=", capturing the
    * value.
    */
   private static final Pattern LAST_CHANGE_PATTERN = Pattern.compile("lastChange\\s*=\\s*[\"']([^\"']*)[\"']");
   private static final String BASE62 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

   private String extract_attribute(final String xml_string) {
      // Takes the first match: <doc lastChange = '1700'> gives "1700"; with no match, the current
      // time in milliseconds is returned as a string.
      final Matcher m = LAST_CHANGE_PATTERN.matcher(xml_string);
      if (m.find()) {
         return m.group(1);
      }
      else {
         return String.valueOf(System.currentTimeMillis());
      }
   }

   @Override
   public
   void store_xml_string(final Managed_document_id managed_id, final String xml_string
      , final File_line file_line, final boolean fire_save)
         throws Managed_exception {
      // Fires post-store and stores as a hashed DOM by default.
      store_xml_string(managed_id, xml_string, file_line, fire_save, true);
   }

   @Override
   public
   void store_xml_string(final Managed_document_id managed_id, final String xml_string
      , final File_line file_line, final boolean fire_save, final boolean fire_post_store)
         throws Managed_exception {
      // Stores as a hashed DOM by default.
      store_xml_string(managed_id, xml_string, file_line, fire_save, fire_post_store, true);
   }

   /**
    * 
    * @param managed_id
    * @param xml_string
    * @param fire_save
    * @param fire_post_store
    * @param storeAsDocument stores the content as DOM with an injected hash
    * @throws Managed_exception
    */
   @Override
   public
   void store_xml_string(final Managed_document_id managed_id, final String xml_string
      , final File_line file_line, final boolean fire_save, final boolean fire_post_store, final boolean storeAsDocument)
         throws Managed_exception {
      boolean is_new = false;
      try {
         // The write lock covers collection lookup, event firing and the write itself.
         acquire_write();
         final Collection collection = emplaceCollection(managed_id);
         final String file_name = managed_id.file_name();
         XMLResource xml_resource = (XMLResource) collection.getResource(file_name);
         // should_store fires with its new-or-existing flag before a missing resource is created.
         if (xml_resource != null) {
            fire_document_should_store(managed_id, false);
         }
         else {
            fire_document_should_store(managed_id, true);
            xml_resource = (XMLResource) collection.createResource(file_name, XMLResource.RESOURCE_TYPE);
            is_new = true;
         }
         // As document, the string is parsed through the transformer with a hash added and stored
         // as a DOM; otherwise it is stored raw, without a hash.
         if (storeAsDocument) {
            final org.w3c.dom.Document document = inject_hash(xml_string);
            xml_resource.setContentAsDOM(document);
         }
         else {
            xml_resource.setContent(xml_string);
         }
         collection.storeResource(xml_resource);
         // With DEV_USE_INDEX_FILE set, the index entry is synced with the document's lastChange
         // value.
         if (DEV_USE_INDEX_FILE) {
            sync_index_entry(
               managed_id, extract_attribute(xml_string), false);
         }
         
         managed_id.insertion_required(false);
         // The modification anchor moves only when fire_save is set.
         if (fire_save)
            update_modification_anchor(Optional.of(managed_id));
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
      finally {
         release_write();
      }
      // Post-store fires after the lock is released, so listeners do not run under a write lock
      // taken by this call.
      if (fire_post_store)
         firePostDocumentStore(managed_id, file_line, is_new);
   }

   private void store_xml_string(final Collection collection, final Managed_document_id managed_id
      , final String xml_string)
         throws Managed_exception {
      acquire_write();
      try {
         final String file_name = managed_id.file_name();
         XMLResource xml_resource = (XMLResource) collection.getResource(file_name);
         if (xml_resource == null) {
            xml_resource = (XMLResource) collection.createResource(file_name, XMLResource.RESOURCE_TYPE);
         }
         xml_resource.setContent(xml_string);
         collection.storeResource(xml_resource);
         if (DEV_USE_INDEX_FILE) {
            sync_index_entry(
               managed_id, extract_attribute(xml_string), false);
         }
         managed_id.insertion_required(false);
         update_modification_anchor(Optional.of(managed_id));
      }
      catch (final XMLDBException e) {
         throw new Managed_exception(e);
      }
      finally {
         release_write();
      }
   }

   @Override
   public void store_xml_dom(final String path, final String name
      , final Node document)
         throws Managed_exception {

      // The hash is added before locking; the node must be an Element, or the cast throws
      // ClassCastException.
      inject_hash((org.w3c.dom.Element) document);
      acquire_write();
      try {
         super.store_xml_dom(path, name, document);
      }
      finally {
         release_write();
      }
   }

   // unsigned base62, left padded with '0' to 11 characters
   static String to_base62(long num) {
      final long sz_base62=62L;
      final String base62_codes = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
      final char[] tmp=new char[11];
      int i=tmp.length;
      // Digits are produced from the right using unsigned division, then zero-padded. Worked
      // example: 62 gives remainder 0, then 1, so "00000000010". Eleven digits hold any unsigned
      // 64-bit value, since 62^11 exceeds 2^64; -1 is treated as 2^64 - 1.
      do {
         tmp[--i] = 
              base62_codes.charAt((int) Long.remainderUnsigned(num, sz_base62));
         num = Long.divideUnsigned(num, sz_base62); 
      }
      while (num != 0L);
      while (i > 0 ) tmp[--i] = '0';

      return new String(tmp);
   }
}
