package managed_data;

import core.Default_event_bus;
import core.Event_bus;

import fad.cache.api.Cache;
import fad.cache.api.CacheCoordinator;
import fad.cache.impl.CacheType;
import fad.cache.impl.GlobalCacheCoordinator;
import fad.collection.Lists;
import fad.collection.Sets;
import fad.swingXt.event.Message_event_bus;
import fad.swingXt.event.Progress_event_bus;
import fad.timemachine.INTimeMachine;
import fad.util.SystemUtil;
import fad.util.io.Streams;
import fad.xml.dom.XSLException;
import fad.xml.dom.XSL_transformer;

import fusion.collect.Maps;
import fusion.lang.Assert;
import fusion.lang.Objects;
import fusion.lang.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.xml.transform.dom.DOMResult;

import managed_data.Managed_configuration.TriggerType;
import managed_data.Managed_document.StateType;
import managed_data.Managed_fetch_request.ManagedDocumentFetchRequest;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.Xml.DocumentType;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_document;
import ixrerix.jaxp.JAXP_element;
import ixrerix.jaxp.JAXP_node;

/**
 * Space in which managed documents live.<br>
 * Managed documents are uniquely identified by their {@link Managed_document_id
 * id}, means inside a {@link managed_data.Managed_context context} a
 * {@link managed_data.Managed_document document} exists exactly once in
 * memory.<br>
 * <p>
 * Every {@link managed_data.Managed_document document} has an
 * {@link managed_data.Managed_document_id id}, and via the
 * {@link managed_data.Managed_document_id id} it is assigned to a
 * {@link managed_data.Persistent_store store} that knows how to access it's
 * persistent form. This allows to manipulate multiple {@link managed_data.
 * Managed_document documents} from different {@link managed_data.Persistent_store
 * stores} within one single {@link managed_data.Managed_context context}
 * <p>
 * Furthermore every {@link managed_data.Managed_document document} has a
 * {@link managed_data.Managed_context context} - it's obviously valid to change
 * the {@link managed_data.Managed_context context} of a {@link
 * managed_data.Managed_document document} but be careful! Don't change an
 * {@link managed_data.Managed_context context} and at the same time modify the
 * stored {@link managed_data.Managed_document document}! An {@link
 * managed_data.Managed_context context} is the space that ensures that each
 * {@link managed_data.Managed_document document} exists only once !<p>
 */
public class
 Managed_context implements CacheCoordinator , Event_bus<Managed_document_event_handler>{

    private final Default_event_bus<Managed_document_event_handler> event_bus = new Default_event_bus<>();

    /**
     * The single default global context
     */
    private static Managed_context DEFAULT_CTX;
    /**
     * The default persistent store
     */
    @Deprecated
    public Persistent_store ps;
    public long CACHE_HIT = 0;
    public long CACHE_MISS = 0;
    private final Set<Persistent_store> stores;
    private final Map<Managed_document_id, Managed_document> transients;
    protected final Map<Managed_document_id, Managed_document> documents;
    protected final Map<Managed_document_id, Managed_document> rich_documents;

    protected final Map<Managed_document_id, Managed_document> pinned;
    private INTimeMachine timemachine;

    protected final CacheCoordinator localCacheCoordinator;
    protected final Map<String, Set<Persistent_store>> persistentStoreMap;
    private final ExecutorService executor_service;

    public Managed_context(CacheCoordinator localCacheCoordinator, ExecutorService executor_service) {
        // Transient and thin documents are softly held and rich ones weakly held, so any of them
        // can disappear from the context once nothing else references them. Only pinned holds its
        // documents strongly.
        this.transients = Maps.factory().softValues().makeConcurrentMap();
        this.documents = Maps.factory().softValues().makeConcurrentMap();
        this.rich_documents = Maps.factory().weakValues().makeConcurrentMap();
        this.pinned = Maps.<Managed_document_id, Managed_document>factory().makeConcurrentMap();
        this.stores = new HashSet<>();
        this.localCacheCoordinator = localCacheCoordinator;
        this.executor_service = executor_service;
        persistentStoreMap = new HashMap<>();
    }

    public Managed_context(CacheCoordinator localCacheCoordinator,ExecutorService executor_service, Persistent_store... stores) {
        this(localCacheCoordinator, executor_service, Arrays.asList(stores));
    }

    public Managed_context(CacheCoordinator localCacheCoordinator, ExecutorService executor_service,
                           Collection<Persistent_store> stores) {
        this(localCacheCoordinator, executor_service);
        addPersistentStores(stores);
    }

    /**
     * Re-registering after a state change moves the document into the map that matches its new
     * state.
     */
    void on_turn_into_thin(Managed_document doc) {
        register(doc);
    }

    void on_turn_into_rich(Managed_document doc) {
        register(doc);
    }

    public void addPersistentStores(Collection<? extends Persistent_store> store) {
        addPersistentStores(store.toArray(new Persistent_store[store.size()]));
    }

    public void addPersistentStores(Persistent_store... stores) {
        for (Persistent_store s : stores) {
            this.stores.add(s);
            // One root element name can map to several stores, and one store can serve several
            // names.
            for (String name : s.getEntityNames()) {
                registerFor(name, s);
            }
        }
    }

    /**
     * HashSet iteration order is unspecified, so with several matching stores any one of them may
     * be returned. Null means no store matches.
     */
    public <E extends Persistent_store> E getLastPersistent(Class<E> clazz) {
        for (Iterator<Persistent_store> iterator = stores.iterator(); iterator.hasNext();) {
            Persistent_store store = iterator.next();
            if(clazz.isInstance(store)){
                return (E)store;
            }
        }
        return null;
    }

    public long getLastWriteAccess() {
        // -1 is returned when there are no stores.
        long interval = -1;
        for (Persistent_store s : stores) {
            interval = Math.max(s.modification_anchor(), interval);
        }
        return interval;
    }

    public ExecutorService executor_service(){
        return executor_service;
    }

    /**
     * Returns an iterator over all transient ,registered documents.
     * @return
     */
    public Iterator<Managed_document> registered_documents() {

        Set<Managed_document> managed_documents = new HashSet<>();
        // Entries are filtered for null because values can be collected by the soft and weak
        // references while the maps are being read.
        documents.values().stream().filter((e)->e != null).forEach(managed_documents::add);
        rich_documents.values().stream().filter((e)->e != null).forEach(managed_documents::add);
        transients.values().stream().filter((e)->e != null).forEach(managed_documents::add);

        return managed_documents.iterator();
    }

    /**
     * Clears all caches.
     */
    public void clear() {
        // Pinned documents survive clear. The default store must be a Query_persistent_store, or
        // the cast throws.
        documents.clear();
        transients.clear();
        rich_documents.clear();
        ((Query_persistent_store) getDefaultPersistentStore()).clear_cache();
        CACHE_HIT = 0;
        CACHE_MISS = 0;
    }

    public <E extends Managed_document> E existing(Managed_document_id id) throws Managed_exception {
        return existing_document(id, StateType.THIN);
    }

    public <E extends Managed_document> E existing_document(Managed_document_id id, StateType type) throws Managed_exception {
        if(!id.is_valid_managed_document_id()){
            throw new Invalid_document_id_error(id);
        }
        final Managed_document registered = registered(id);
        if(registered != null){
            // a rich request on a document that cannot be turned rich yields nothing
            if (type == StateType.RICH && !registered.is_rich() && registered.turn_into(type).isTransient()) {
                return null;
            }
            // also keep sync transient to thin attributes in case
            if (type == StateType.THIN && registered.isTransient()) {
                // Any other combination returns the registered instance as it is, so a thin
                // request can yield a rich document.
                return (E)registered.turn_into(type);
            }
            return (E)registered;
        }
        // A document that is not registered is loaded from the store its id maps to, and a null
        // store fails the check before load is called.
        Managed_document doc = Assert.checkNotNull(id.persistent_store())
                                       .load(type, id);
        if (doc != null) {
            doc.assign(this);

        }
        return (E) doc;
    }

    public <E extends Managed_document> E existing(File file) throws Managed_exception {
        return existing(Managed_document_id.get(file));
    }

    public <E extends Managed_document> E existing(String boid) throws Managed_exception {
        return existing(Managed_document_id.get(boid));
    }

    public Collection<Managed_document> all_transients() {
        return Collections.unmodifiableCollection(transients.values());
    }

    public Collection<Managed_document> all_registered() {
        Set<Managed_document> values = new HashSet<>();
        values.addAll(documents.values());
        values.addAll(rich_documents.values());
        return Collections.unmodifiableCollection(values);
    }

    /**
     * Returns the registered document that match the given id
     *
     * @param id
     * @return the managed document or null if not found
     */
    public <E extends Managed_document> E registered(Managed_document_id id) {

        if (id == null) {
            return null;
        }
        // Lookup order is thin, rich, then transient. Each call counts toward either CACHE_HIT or
        // CACHE_MISS, and that includes the call deregister makes.
        Managed_document res =  (Managed_document)Objects.cast(documents.get(id));
        if(res == null){
            res =  (Managed_document)Objects.cast(rich_documents.get(id));
        }
        if(res == null){
            res =  (Managed_document)Objects.cast(transients.get(id));
        }
        if(res == null){
            CACHE_MISS++;
        }else {
            CACHE_HIT++;
        }
        return (E)res;
    }

    public <E extends Managed_document> E getRegisteredDocument(String boid) throws Invalid_document_id_error {
        return registered(Managed_document_id.get(boid));
    }

    public <E extends Managed_document> E load(Managed_document_id id) throws Managed_exception {
        return load(id, StateType.THIN);
    }

    /**
     * Loads the persistent <code>Managed_document</code> given by the id.<br>
     * If the document was found in the context then the resulting document will
     * be the registered.<br>
     *
     * @param id
     * @return The new or registered doc.<br>
     * @throws Managed_exception
     */
    public <E extends Managed_document> E load(Managed_document_id id, StateType Managed_document_state_type) throws Managed_exception {
        Managed_document doc = existing_document(id, Managed_document_state_type);
        // A missing persistent document is never reported as null. A fresh document is created
        // from the id's configuration and assigned to this context instead.
        if (doc == null) {
            SystemUtil.logger.warning(String.format("MnContext.load(): no persistent document was found %s", id));
            doc = (Managed_document) Objects.cast(id.configuration().create(id));
            doc.assign(this);
        }
        // This is for subclasses to provide additinal functionality .
        doc = (Managed_document)Objects.cast(on_load(doc));
        return (E)doc;
    }

    public <E extends Managed_document> E load(File file) throws Managed_exception {
        return load(Managed_document_id.get(file));
    }

    public <E extends Managed_document> E load(String boid) throws Managed_exception {
        return load(Managed_document_id.get(boid));
    }

    protected <E extends Managed_document> E on_load(E doc) {
        return doc;
    }


    protected void onPreTransform(Managed_transformation_chain chain, Managed_document doc) {

    }

    protected void onPostTransform(Managed_transformation_chain chain, Managed_document doc) {

    }

    protected void release(Managed_document doc) {
        release(doc.id());
    }

    protected void release(Managed_document_id boid) {
        deregister(boid);
        transients.remove(boid);
    }

    public void deregister(String boid) throws Invalid_document_id_error {
        deregister(Managed_document_id.get(boid));
    }

    public void deregister(Managed_document_id path) {
        // The document is looked up before the maps are cleared so the unregistered event can
        // still carry it. The id is also removed from pinned.
        Managed_document doc = registered(path);

        rich_documents.remove(path);
        documents.remove(path);
        transients.remove(path);
        pinned.remove(path);
        if (doc != null) {


            fire_document_changed_event(doc, Managed_document_event_handler.EventType.DOCUMENT_UNREGISTERED);
        }
    }

    /**
     * This is a convenient method to create a registered Managed_document from
     * an xml file.
     *
     * @param <E>
     * @param input
     * @return
     * @throws Managed_exception
     */
    public <E extends Managed_document> E create(File input) throws Managed_exception {
        Managed_document doc = Managed_configuration.make(input);
        doc.assign(this);
        return (E) doc;
    }

    /**
     * This is a convenient method to create a registered Managed_document from
     * an input reader from an xml file.
     *
     * @param <E>
     * @param input
     * @return
     * @throws Managed_exception
     */
    public <E extends Managed_document> E create(Reader input) throws Managed_exception {
        try {

            return create(Xml.load(Xml.xml_input_source(input), DocumentType.JAXP_TREE));
        } catch (IOException ex) {
            throw new Managed_exception(ex);
        }
    }

    public <E extends Managed_document> E create(XmlDocument xml_document) throws Managed_exception {
        return create(xml_document.getRootElement());
    }

    /**
     * This is a convenient method to create a registered managed document from
     * an xml element.
     *
     * @param <E>
     * @param element
     * @return
     * @throws Managed_exception
     */
    public <E extends Managed_document> E create(XML_element element) throws Managed_exception {

        Managed_document doc;
        String config_name = null;
        // A non-empty config attribute selects the configuration by name. Otherwise the root
        // element name picks it, for example a root named order uses
        // Managed_configuration.forName("order").
        String attr = element.attr_val("config");
        if (attr != null && attr.length() > 0) {
            config_name = attr;
        }
        try {
            String root_elemet_name = element.getName();
            Managed_configuration config = Strings.isEmpty(element.attr_val("config"))
                    ? Managed_configuration.forName(root_elemet_name)
                    : Managed_configuration.load(config_name);
            doc = config.create();
            doc.xml_root_element(element.owner_document());
            // The document is marked unchanged so that the content it was just built from is not
            // treated as a pending change by store.
            doc.setChanged(false);
            register(doc);
        } catch (Exception e) {
            // Any failure during lookup, creation or registration is reported as an instantiation
            // error.
            throw new Managed_exception(Managed_exception.ErrorCode.INSTANTIATION_ERROR, e);
        }
        return (E) doc;
    }

    /**
     * Creates a document for the given configuration name.
     *
     * @param <E>
     * @param cfgName
     * @return
     * @throws Managed_exception
     */
    public <E extends Managed_document> E create(String cfgName) throws Managed_exception {
        return create(cfgName, null);
    }

    /**
     * Pre factory for the document. Creates a managed document from the given
     * configuration name.
     *
     * @param <E>
     * @param cfgName a valid Managed_configuration name
     * @param prefactory may be null. If so an instance of
     * Managed_documnet/Rich_document will be created depends on the document
     * state field in Managed_configuration. If not null the provided instance
     * will be populated with fields from the resulting document.
     * @return
     * @throws Managed_exception
     */
    public <E extends Managed_document> E create(String cfgName, Managed_document prefactory) throws Managed_exception {

        Managed_configuration config = Managed_configuration.load(cfgName);
        // The store creates the document only when a prefactory is given, the configuration has
        // storing enabled, and the prefactory already has a store. In every other case the
        // configuration creates it.
        if (prefactory != null && config.isStoreEnabled()) {

            Persistent_store store = prefactory.persistent_store();
            if (store != null) {
                Managed_document created = store.create(config, prefactory);
                created.assign(this);
                return (E) created;
            }
        }
        Managed_document created = config.create(prefactory);
        created.assign(this);
        return (E) created;
    }

    /**
     * Returns all persistent documents from the associated store.<br>
     * This has to be discussed how to implement especially since the context
     * allows to manage documents from different persistent stores.
     *
     * @param clazz managed document class
     * @return list of managed documents fetched from the default <code>
     * {@link managed_data.Persistent_store
     * Persistent_store}</code>.
     * @throws Managed_exception
     */
    public <E extends Managed_document> List<E> fetchAll(Class<E> clazz) throws Managed_exception {
       return execute(new ManagedDocumentFetchRequest<>(clazz.getSimpleName()));
    }



    /**
     * Executes the fetch request based on this context on it's default
     * persistent store
     *
     * @param <E>
     * @param fetch_request
     * @return
     * @throws Managed_exception
     */
    public <E> Fetch_request_result<E> execute(Managed_fetch_request<E> fetch_request) throws Managed_exception {
        // The request is bound to this context, and it always runs on the default store.
        fetch_request.setContext(this);
        return getDefaultPersistentStore().execute(fetch_request);
    }

    /**
     * Removal runs only when no delete handler is given.
     */
    public void remove(Managed_document_id identity, Managed_delete_handler delete_handler, File_line file_line) throws Exception {
        if (delete_handler == null) {
            remove(identity, file_line);
        }
    }

    /**
     * Removes the managed documents from their persistent stores. Also cleans
     * references in their linked documents. All provided documents must be
     * registered. If used with Managed_deletable documents of generationtype
     * DELETED_FLAG the object will be set with deleted flag and update will not
     * remove reference.
     *
     * @param rootLine
     * @param targets
     * @throws Exception
     */
    public void remove(File_line rootLine, Managed_document... targets) throws Exception {
        Set<Managed_document_id> ids = new HashSet<>();
        for (Managed_document target : targets) {
            ids.add(target.id());
        }
        remove(false, ids, rootLine, Message_event_bus.EMPTY_MESSAGE_EVENT_BUS, Progress_event_bus.EMPTY_PROGRESS_EVENT_BUS);
    }

    /**
     * Removes the managed documents given by the id's and all referencing
     * entities. All given id's id must be obtained from a persistent document
     * that is freshly loaded from it's persistent store. They must be
     * registered.
     *
     * @throws Exception
     */
    public void remove(Set<Managed_document_id> ids, File_line rootLine) throws Exception {
        remove(ids, rootLine, Message_event_bus.EMPTY_MESSAGE_EVENT_BUS, Progress_event_bus.EMPTY_PROGRESS_EVENT_BUS);
    }

    /**
     * Removes the managed documents given by the id's. All given id's must be
     * registered.
     */
    public void remove(Set<Managed_document_id> ids, File_line rootLine, Message_event_bus msg_bus, Progress_event_bus pg_bus) throws Exception {
        remove(false, ids, rootLine, msg_bus, pg_bus);
    }

    /**
     * Removes the managed documents given by the id's. All given id's id must be
     * obtained from a persistent document that is freshly loaded from it's
     * persistent store. They must be registered.
     *
     * @param force true if you want to have a "delete from pergen where
     * id=xxx"-query as well as a "delete from tabx where X=Y" query
     * @throws Exception
     */
    public void remove(boolean force, Managed_document_id id, File_line rootLine) throws Exception {
        remove(force, Sets.newHashSet(id), rootLine, Message_event_bus.EMPTY_MESSAGE_EVENT_BUS, Progress_event_bus.EMPTY_PROGRESS_EVENT_BUS);
    }

    public void remove(Managed_document_id path, File_line rootLine) throws Exception {
        remove(Sets.newHashSet(path), rootLine, Message_event_bus.EMPTY_MESSAGE_EVENT_BUS, Progress_event_bus.EMPTY_PROGRESS_EVENT_BUS);
    }

    private boolean performingRemove = false;

    public void remove(boolean force,
                       Set<Managed_document_id> ids,
                       File_line rootLine,
                       Message_event_bus msg_bus, Progress_event_bus pg_bus) throws Exception {
        Managed_delete_handler delete_handler = new Managed_delete_handler(this, ids);
        // A remove started while another is running, for example from inside a delete handler,
        // only deletes. Only the outermost call releases ids from the context, and only when the
        // delete reports success. The finally block resets the flag even if the delete throws.
        if (performingRemove) {
            delete_handler.delete(force, rootLine, msg_bus, pg_bus);
        } else {
            performingRemove = true;
            try {
                if (delete_handler.delete(force, rootLine, msg_bus, pg_bus)) {
                    for (Managed_document_id path : ids) {
                        release(path);
                    }
                }
            } finally {
                performingRemove = false;
            }
        }
    }

    /**
     * stores the document as a handle/batching operation.
     *
     * @param document
     * @param rootLine
     * @return true if store was successful. If it false the document was not
     * changed and the store has not been performed.
     * @throws Managed_exception
     */
    protected boolean store(Managed_document document, File_line rootLine) throws Managed_exception {
        return store(document, rootLine, false);
    }

    protected boolean store(Managed_document document, File_line rootLine, boolean forced) throws Managed_exception {

        // Read-only or store-disabled documents are never stored, even when forced.
        if (!document.isStoreEnabled() || document.isReadOnly()) {

            return false;
        }
        document.id();
        // Only direct children are checked here. A change deeper in the tree does not trigger a
        // store unless forced is true.
        boolean documentChanged = document.children().stream().anyMatch(Managed_document::hasChanged);

        if (!document.hasChanged() && !documentChanged && !forced) {
            return false;
        }


        // Breadth-first walk over the document and those children whose ids are pinned. Unpinned
        // children are never stored by this call, even when they have changed.
        Queue<Managed_document> queue = new LinkedList<>();
        queue.offer(document);
        while (!queue.isEmpty()) {
            Managed_document managed_document_batch = queue.poll();
            for (Managed_document child : managed_document_batch.children()) {
                if (pinned.containsKey(child.id()))
                    queue.offer(child);
            }
            // Children are released only after the pinned ones have been queued, because the loop
            // above still reads them.
            managed_document_batch.release_children();
            // A document with no store assigned always counts as an insertion. Otherwise the store
            // decides from the id, and that flag selects the INSERT or STORE triggers and is
            // passed to the pre and post store callbacks.
            boolean insertion_required = managed_document_batch.persistent_store() == null;
            Persistent_store batching_store = managed_document_batch.has_persistent_store()
                    ? managed_document_batch.persistent_store()
                    : managed_document_batch.id().persistent_store();
            insertion_required = insertion_required || batching_store.insertion_required(managed_document_batch.id());

            // A veto from the pre-store callback skips only this document. The rest of the queue
            // is still stored, and the method still returns true.
            if(!managed_document_batch.fire_on_pre_store(insertion_required)){
                continue;
            }

            // the pre trigger completes the document before the copy that is stored is taken from it
            executeTrigger(managed_document_batch, insertion_required ? TriggerType.PRE_INSERT : TriggerType.PRE_STORE);

            Managed_document reduced;
            // The document is transformed before it is reduced, and the reduced copy, not the live
            // document, is what the store and the time machine receive.
            managed_document_batch.transform();
            try {
                reduced = reduce(managed_document_batch);
            } catch (XSLException ex) {
                throw new Managed_exception(ex);
            }
            Persistent_store managed_document_batch_batching_store = managed_document_batch.persistent_store();
            if (managed_document_batch_batching_store == null) {
                managed_document_batch_batching_store = managed_document_batch.id().persistent_store();
            }
            // The current assignment may be null. It is kept so the document can be put back
            // exactly as it was if storing throws.
            Persistent_store managed_document_batch_coordinator = managed_document_batch.persistent_store();
            managed_document_batch.assign(managed_document_batch_batching_store);

            try {
                // store the reduced document; on failure the previous store assignment is restored
                managed_document_batch_batching_store.store(reduced, rootLine);
            } catch (Throwable t) {
                managed_document_batch.assign(managed_document_batch_coordinator);
                throw t;
            }

            // Registering, clearing history, running the POST trigger and resetting the changed
            // flag all happen only after a successful store. A document stored for the first time
            // was registered before it was in the store, so it is announced as registered now.
            register(managed_document_batch);
            if (insertion_required)
                fire_document_changed_event(managed_document_batch, Managed_document_event_handler.EventType.DOCUMENT_REGISTERED);
            managed_document_batch.clearHistory();
            executeTrigger(managed_document_batch, insertion_required ? TriggerType.POST_INSERT : TriggerType.POST_STORE);

            if (isTimemachineEnabled(managed_document_batch)) {
                store_xml_string_in_timemachine(reduced);
            }
            managed_document_batch.setChanged(false);
            managed_document_batch.fire_on_post_store(insertion_required);
        }
        return true;
    }

    public boolean isTimemachineEnabled(Managed_document doc) {
        return !doc.isReadOnly() && doc.isTimemachineEnabled();
    }

    public static void store_xml_string_in_timemachine(Managed_document doc) {
        // File ids are never checked in.
        if (!doc.id().is_file_id() && doc.canStoreInTimemachine()) {
            store_xml_string_in_timemachine(doc.id().toString(), doc.toXml());
        }
    }

    public static void store_xml_string_in_timemachine(String boid, String content) {


        // This uses the shared INTimeMachine instance, not the one set on this context.
        INTimeMachine tm = INTimeMachine.getInstance();
        InputStream is = Streams.toInputStream(content);
        tm.checkIn(is, boid, "xml", false);
        fusion.lang.Streams.close(is);
    }

    public void removeTimemachine(String boid) {
        if (getTimemachine() != null) {
            getTimemachine().clearRevision(boid, "xml");
        }
    }

    public void setTimemachine(INTimeMachine timemachine) {
        this.timemachine = timemachine;
    }

    public boolean hasTimemachine() {
        return getTimemachine() != null;
    }

    public INTimeMachine getTimemachine() {
        return timemachine;
    }

    @Deprecated
    protected boolean executeTrigger(Managed_document doc, TriggerType type) {
        if (doc.configuration() == null) {
            return false;
        }
        // True is returned only when the configuration defines a trigger for this type and that
        // trigger has been run.
        IDATrigger trigger = doc.configuration().getTrigger(type);
        if (trigger != null) {
            trigger.execute(doc);
            return true;
        }
        return false;
    }

    @Deprecated
    public Persistent_store getDefaultPersistentStore() {
        return ps;
    }


      //========================================================================
    // XXXXXX Entity Map XXXXXXXXX

    private void registerFor(String xml_root_element_name, Persistent_store store) {
        Set<Persistent_store> persitent_store_set = persistentStoreMap.get(xml_root_element_name);
        if (persitent_store_set == null) {
            persistentStoreMap.put(xml_root_element_name, persitent_store_set = new HashSet<>());
        }
        persitent_store_set.add(store);
    }

    /**
     * Returns all persistent stores of the context.
     *
     * @return
     */
    public Collection<Persistent_store> getPersistentStores() {
        return stores;
    }

    public Collection<Persistent_store> getPersistentStores(String... xml_root_element_names) {
        return getPersistentStores(Arrays.asList(xml_root_element_names));
    }

    /**
     * Returns the stores that are mapped to the root elements, followed by the
     * default store.
     *
     * @param roots
     * @return
     */
    public Collection<Persistent_store> getPersistentStores(Iterable<String> roots) {
        List<Persistent_store> stores = new ArrayList<>();
        Set<Persistent_store> persitent_stores = null;
        for (String context_name : roots) {
            persitent_stores = persistentStoreMap.get(context_name);
            if (persitent_stores != null) {
                stores.addAll(persitent_stores);
            }
        }
        // The default store is always appended last, even when it is null. A store mapped under
        // several of the roots is listed once for each.
        stores.add(getDefaultPersistentStore());
        return Lists.immutableListOf(stores);
    }

    // XXXXXX Default Context XXXXXXXXXXXXXXXXXXXX

    /**
     * Sets a default context <br>
     *
     * @param ctx
     */
    @Deprecated
    public static <Context extends Managed_context> Context setDefaultContext(Context ctx) {
        DEFAULT_CTX = ctx;
        return (Context) Objects.cast(ctx);
    }


    @Deprecated
    public static final Managed_context getDefaultContext() {
        return DEFAULT_CTX;
    }

    /**
     * Returns the first query service that is associated with the context or
     * null if none is found. It needs to be active in order than it can be used
     * for query purposes.
     *
     * @return
     */
    public XQueryService getFirstQueryService() {

        // Only the first store that is an XQueryService is returned, in the iteration order of the
        // stores set.
        for (Persistent_store ps : getPersistentStores()) {
            if (ps instanceof XQueryService) {
                return (XQueryService) ps;
            }
        }
        return null;
    }






    public static Managed_document reduce(final Managed_document document) throws XSLException {
        // For entity base name Invoice, the stylesheet looked up is evvemex/ima/invoice/reduce.xsl.
        String system_artifacts = "evvemex/ima/%s/reduce.xsl";
        if (document.isReadOnly()) {// read-only documents are not transformed at all.
            return document;
        }
        Managed_configuration configuration = document.configuration();
        String entityBaseName = configuration.entity_base_name();
        /*
        relative path to document xsl
         */
        String doc_xsl_id = String.format(system_artifacts, entityBaseName.toLowerCase());
        try {
            // Without such a stylesheet, the document passes through unreduced.
            if (Managed_configuration.file_resolver().getResource(doc_xsl_id) == null) {
                return document;
            }

            Managed_stylesheet stylesheet = new Managed_stylesheet(doc_xsl_id);
            final DOMResult transformed_result = new DOMResult();
            XSL_transformer transformer = XSL_transformer.create(stylesheet);


            Receiving_hash_generator hash_generator = new Receiving_hash_generator();

            transformer.receiver(hash_generator);

            document.transform(transformer, transformed_result,
                    document.getURIResolver(),
                    document.getOutputResolver(), null);
            JAXP_node root_element = JAXP_node.wrap(transformed_result.getNode());
            JAXP_element transformed_elem = (JAXP_element) ((JAXP_document) root_element).getRootElement();

            if (transformed_elem == null) {
                return document;
            }
            // The hash attribute is taken from the hash generator that receives the transformer's
            // output.
            transformed_elem.attr_val("hash", String.valueOf(hash_generator.generated_content_code()));

            // The reduced copy shares the original id and properties. Transformation is turned off
            // so it is not run a second time.
            Managed_document reduced = new Managed_document(configuration, document.id());
            reduced.xml_root_element(transformed_elem);
            reduced.checkMandatoryFields(reduced.xml_root_element());
            reduced.putProperties(document.getProperties());
            reduced.transform_enabled(false); // already transformed by the reduce stylesheet
            return reduced;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Event_bus<Managed_document_event_handler> register(Managed_document_event_handler event_handler) {
        event_bus.register(event_handler);
        return this;
    }

    @Override
    public Event_bus<Managed_document_event_handler> unregister(Managed_document_event_handler event_handler) {
        event_bus.unregister(event_handler);
        return this;
    }

    @Override
    public Event_bus<Managed_document_event_handler> register(Event_bus<Managed_document_event_handler> event_bus) {
        return this.event_bus.register(event_bus);
    }

    @Override
    public Event_bus<Managed_document_event_handler> unregister(Event_bus<Managed_document_event_handler> event_bus) {
        return this.event_bus.unregister(event_bus);
    }

    @Override
    public Event_bus<Managed_document_event_handler> fire_events(Consumer<Managed_document_event_handler> callback) {
         return event_bus.fire_events(callback);
    }

    protected final void fire_document_should_change(Managed_document document, Managed_document_event_handler.EventType event_type){
        try {
            // Events fire only for documents whose store already holds them, that is, when no
            // insertion is required. New or storeless documents produce no event.
            if(document.has_persistent_store() && !document.persistent_store().insertion_required(document.id())) {
                event_bus.fire_events((mge) -> mge.on_document_should_change(document, event_type));
            }
        } catch (Managed_exception e) {
            throw new RuntimeException(e);
        }
    }

    protected final void fire_document_changed_event(Managed_document document, Managed_document_event_handler.EventType event_type){
        try {
            if(document.has_persistent_store() && !document.persistent_store().insertion_required(document.id())) {
                event_bus.fire_events((mge) -> mge.on_document_changed(document, event_type));
            }
        } catch (Managed_exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the single-document events, this one fires without any persistence check.
     */
    public final void fire_documents_changed_event(final List<Managed_document> documents, Managed_document_event_handler.EventType event_type){
        event_bus.fire_events((mge) -> mge.on_documents_changed(documents, event_type));
    }
    /**
     * Registers the document in the context.
     *
     * @param document
     */
    protected <E extends Managed_document> E register(E document) {
        // The document ends up in exactly one of the three maps, chosen by its state, and is
        // removed from the other two. The registered event and the context change follow only when
        // the final value of moved is false.
        Managed_document_id id = document.id();
        boolean moved = false;

        switch (document.state()) {
            case RICH:
                // Fixture and file ids keep rich documents in the soft-valued documents map rather
                // than the weak-valued rich map, the same place thin documents go.
                if (id.is_fixture() || id.is_file_id()) {
                    moved = documents.put(id, document) != null;
                    moved = transients.remove(id) != null || moved;
                    moved = rich_documents.remove(id) != null || moved;
                } else {
                    moved = rich_documents.put(id, document) != null;
                    moved = transients.remove(id) != null || moved;
                    moved = documents.remove(id) != null || moved;
                }
                break;
            case THIN:
                moved = documents.put(id, document) != null;
                moved = transients.remove(id) != null || moved;
                moved = rich_documents.remove(id) != null || moved;
                break;
            case TRANSIENT:
                moved = transients.put(id, document) != null;
                moved = rich_documents.remove(id) != null || moved;
                moved = documents.remove(id) != null || moved;
                break;
        }
        if(!moved){
            fire_document_changed_event(document, Managed_document_event_handler.EventType.DOCUMENT_REGISTERED);

            document.changeContext(this);
        }
        return document;
    }

    /**
     * *************** For Caches *************************************************
     */
    @Override
    public GlobalCacheCoordinator getGlobalCacheCoordinator() {
        // All cache operations delegate to the coordinator given at construction.
        return localCacheCoordinator.getGlobalCacheCoordinator();
    }

    @Override
    public <KeyType, ValueType> Cache<KeyType, ValueType> getCache(CacheType<KeyType, ValueType> cacheType) {
        return localCacheCoordinator.getCache(cacheType);
    }

    @Override
    public <KeyType, ValueType> void addCache(CacheType<KeyType, ValueType> cacheType, Cache<KeyType, ValueType> cache) {
        localCacheCoordinator.addCache(cacheType, cache);
    }

    @Override
    public String getId() {
        return localCacheCoordinator.getId();
    }
}
