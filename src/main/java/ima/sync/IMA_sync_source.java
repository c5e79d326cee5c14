/*
 * Adds item-count totals, license counts and a correction pass to a managed-document sync source.
 * initialize_counters registers a listener and starts loading the counters model; once the load
 * finishes, the local and remote columns are summed. In the correction pass,
 * getCorrectionSyncItems fetches server hash entries on the executor, then decides for each entry
 * whether to download it (its id goes into id_to_server_hash) or upload it (the local document is
 * queued). It then queues the local documents that no server entry matched. createCorrectionGet
 * later turns the recorded ids into SyncML Item strings, and clientCount carries the upload count
 * to clientItemsCount.
 */
package ima.sync;

import core.Sorted_array_list;

import fad.collection.Advanced_hash_set;
import fad.collection.Lists;
import fad.messaging.sync.ISynchronizeManager;
import fad.swingXt.binding.data.Data_model_event;
import fad.swingXt.binding.data.Data_model_listener;
import fad.syncml.SyncException;
import fad.syncml.Sync_item;
import fad.syncml.Sync_mgr;
import fad.syncml.Sync_report;
import fad.syncml.protocol.SyncMLProtocol;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.xml.sax.XML_sax_event_receiver;

import fusion.lang.Strings;

import ima.controller.IMA_sync_preferences;
import ima.sync.IMA_sync_log_mgr.Log_entry;
import ima.sync.log.Delete_operation;

import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import galteza.container.Array_table;
import galteza.container.FluentIterable;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

import ixrerix.Xml;

public class IMA_sync_source extends Managed_document_sync_source 
                             implements Evvemex_slow_sync_source 
{
    public IMA_sync_source(IMA_sync ima_sync) {
        super(ima_sync);
    }

    public IMA_sync_source(IMA_sync ima_sync, Optional<Long> modification_date) {
        super(ima_sync, modification_date);
    }

    /**
     * Filled during field initialization through the overridable create_counters_model, so a
     * subclass override runs before that subclass's own fields are initialized.
     */
    IMA_sync_counters_model sync_counters_data_model = create_counters_model();
    
    protected IMA_sync_counters_model create_counters_model() {
        return new IMA_sync_counters_model(this);
    }
    
    /**
     * Returns the static deviceId shared through ISynchronizeManager, not a per-source value.
     */
    public String getDeviceId() {
        return ISynchronizeManager.deviceId;
    }
    
    /**
     * Holds the source only weakly, so registering with the model does not keep the source
     * reachable. Change events are ignored until the model's current loader reports that it has
     * loaded.
     */
    private static class Sync_counters_listener implements Data_model_listener {
        private final WeakReference<IMA_sync_source> sync_source;
    
        public Sync_counters_listener(IMA_sync_source sync_source) {
            this.sync_source = new WeakReference<> (sync_source);
        }
    
        @Override
        public void on_data_model_changed(Data_model_event event) {
            if ( ! sync_source.get().sync_counters_data_model.current_loader().isLoaded()) {
                return;
            }
            sync_source.get().on_sync_counters_initialized();
        }
    }
    /**
     * A single instance per source, so the add in initialize_counters and the remove in
     * on_sync_counters_initialized refer to the same listener object.
     */
    private final Sync_counters_listener sync_counters_listener = 
        new Sync_counters_listener(this);
        
    /**
     * The listener is registered before loading starts, so a change raised by the load is seen.
     * Client modifications are then collected for two-way sync whatever the current mode is.
     */
    public void initialize_counters() {
        sync_counters_data_model.addDataModelListener(sync_counters_listener);         
        sync_counters_data_model.current_loader().start_loading(sync_counters_data_model);
        collect_client_modifications(SyncMLProtocol.AlertCode.TWO_WAY_SYNC);
    }

    /**
     * Removing the listener first means the totals are computed once for each initialize_counters
     * call. Both totals are reset before summing, so a repeated run does not accumulate. Example:
     * local column values 3 and 5 give clientItemTotalCount 8.
     */
    protected void on_sync_counters_initialized() {
        sync_counters_data_model.removeDataModelListener(sync_counters_listener);
                
        clientItemTotalCount = 0;
        remoteItemTotalCount = 0;

        Array_table  sources_counters = sync_counters_data_model.getDomainData();

        for (int item_count : (FluentIterable<Integer>) sources_counters.column("local").values()) 
            clientItemTotalCount += item_count;

        for (int item_count : (FluentIterable<Integer>) sources_counters.column("remote").values())
            remoteItemTotalCount += item_count;
    }

    private int clientItemTotalCount;

    public int clientItemTotalCount() { return clientItemTotalCount; }

    private int remoteItemTotalCount;

    public int remoteItemTotalCount() { return remoteItemTotalCount; }

    @Override
    protected void on_receiving_license_count(Sync_item sync_item) {
        // Each block takes the text between the first opening tag, which may carry attributes
        // because of [^<]*, and the next closing tag. For "<IMA a='1'>4</IMA>", splitting on the
        // start pattern gives element [1] "4</IMA>", and splitting that on the end pattern gives
        // "4". Since each pattern starts with "<", "<IMA" does not match inside "<KIMA". If a tag
        // is absent, index [1] is out of bounds; text that is not an integer makes Integer.valueOf
        // throw.
        String content = sync_item.content();
        String  start_item = Strings.join("<Broker[^<]*>");
        String  end_item = Strings.join("</Broker>");
        String count = content.split(start_item)[1].split(end_item)[0];
        licenseCount( Integer.valueOf(count) );
        
        content = sync_item.content();
        start_item = Strings.join("<KIMA[^<]*>");
        end_item = Strings.join("</KIMA>");
        count =  content.split(start_item)[1].split(end_item)[0];
        licenseKIMA( Integer.valueOf(count) );
        
        content = sync_item.content();
        start_item = Strings.join("<IMA[^<]*>");
        end_item = Strings.join("</IMA>");
        count =  content.split(start_item)[1].split(end_item)[0];
        licenseIMA( Integer.valueOf(count) );
        
        content = sync_item.content();
        start_item = Strings.join("<INEX[^<]*>");
        end_item = Strings.join("</INEX>");
        count =  content.split(start_item)[1].split(end_item)[0];
        licenseINEX( Integer.valueOf(count) );
        
        content = sync_item.content();
        start_item = Strings.join("<Developer[^<]*>");
        end_item = Strings.join("</Developer>");
        count =  content.split(start_item)[1].split(end_item)[0];
        licenseDeveloper( Integer.valueOf(count) );

        content = sync_item.content();
        start_item = Strings.join("<Tester[^<]*>");
        end_item = Strings.join("</Tester>");
        count =  content.split(start_item)[1].split(end_item)[0];
        licenseTester( Integer.valueOf(count) );
    }
    
    
    /**
     * Each license setter stores its count in the memento under its own key and returns this for
     * chaining. The matching getter returns 0 when the key was never stored.
     */
    public IMA_sync_source licenseCount(int count) {
        getMemento().putInteger("licenseCount", count);
        return this;
    }
    
    public int licenseCount() {
        Integer data = getMemento().getInteger("licenseCount");
        return data == null ? 0 : data;
    }
    
    public  IMA_sync_source licenseKIMA(int count) {
        getMemento().putInteger("licenseKIMA", count);
        return this;
    }
    
    public  int licenseKIMA() {
        Integer data = getMemento().getInteger("licenseKIMA");
        return data == null ? 0 : data;
    }
    
    public  IMA_sync_source licenseINEX(int count) {
        getMemento().putInteger("licenseINEX", count);
        return this;
    }
    
    public  int licenseINEX() {
        Integer data = getMemento().getInteger("licenseINEX");
        return data == null ? 0 : data;
    }
    
    public  IMA_sync_source licenseIMA(int count) {
        getMemento().putInteger("licenseIMA", count);
        return this;
    }
    
    public  int licenseIMA() {
        Integer data = getMemento().getInteger("licenseIMA");
        return data == null ? 0 : data;
    }

    public  IMA_sync_source licenseDeveloper(int count) {
        getMemento().putInteger("licenseDeveloper", count);
        return this;
    }

    public  int licenseDeveloper() {
        Integer data = getMemento().getInteger("licenseDeveloper");
        return data == null ? 0 : data;
    }

    public  IMA_sync_source licenseTester(int count) {
        getMemento().putInteger("licenseTester", count);
        return this;
    }

    public  int licenseTester() {
        Integer data = getMemento().getInteger("licenseTester");
        return data == null ? 0 : data;
    }
     
    /**
     * In Evvemex slow sync, every stored Conflict entity is removed before the inherited begin
     * runs. If removal fails, it is rethrown unchecked and super.on_begin_sync is not reached.
     */
    @Override
    protected void on_begin_sync(SyncMLProtocol.AlertCode code) 
    {
        switch(code) 
        {
            case EVVEMEX_SLOW_SYNC:
                try {
                    remove_all_conflict_entries();
                }
                catch(Exception e) {
                    throw new RuntimeException("Failed clearing conflicts and log entries.", e);
                }
                break;
            case TWO_WAY_SYNC:
            default:
                break;
        }
            
        super.on_begin_sync(code);
    }

    /**
     * Only delegates to the inherited session start.
     */
    @Override
    protected void on_start_session() {
        super.on_start_session();
    }

    @Override
    protected void on_end_session(Sync_report report) {
        // Only an error-free Evvemex slow sync removes the INSERT and UPDATE log entries; DELETE
        // and CONFLICT entries stay. requireNonNull throws if no sync mode is set.
        if (Objects.requireNonNull(currentSyncMode()) == SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC && !report.errorOccurred() ) {
            remove_log_entries_except_delete();
        }
        
        super.on_end_session(report);
        
        // After the inherited end handling, the counters are reinitialized through the preferences
        // and the modification anchor is reset to empty.
        IMA_sync_preferences.ima_sync_preferences().initialize_sync_counters();

        persistentStore().update_modification_anchor(Optional.empty()); 
    }
    
    
    /**
     * log_items maps each log item to an Optional entry: only INSERT and UPDATE entries are
     * selected, and CONFLICT and DELETE map to empty. The checked exceptions are wrapped because
     * the lambda cannot throw them. The selected entries are removed in a separate loop over the
     * returned iterable.
     */
    protected void remove_log_entries_except_delete() {
        IMA_sync_log_mgr log_manager = log_manager();
        
        Iterable<Log_entry> iter = log_manager.log_items( (id, entry_id, type, entry_actual_fk, note, file_line_list) -> {
            XMLResource resource = persistentStore().xml_resource(id);
            try {
                Log_entry entry = log_manager.create_log_entry(resource);
                switch (entry.type()) 
                {
                    case INSERT :
                    case UPDATE : 
                        return Optional.of(entry);
                    case CONFLICT:
                        break;
                    case DELETE:
                        break;
                }
            } 
            catch (XMLDBException | Managed_exception | SAXException e) {
                throw new RuntimeException(e);
            }
            
            return Optional.empty();
        });

        for ( Log_entry entry : iter ) {
            entry.remove();
        }
    }
    
    /**
     * Removes every stored entity with the entity name "Conflict".
     */
    protected void remove_all_conflict_entries()
        throws Managed_exception 
    {
        persistentStore().remove_all_by_entity_name("Conflict");
    }
   
    
    /**
     * The result of the inherited handling is returned unchanged. The cast requires the manager's
     * event manager to be an IMA_sync_event_mgr.
     */
    @Override
    public Sync_item setOldSuperSyncItem(Sync_mgr sync_mgr,  Sync_item item, int index) 
        throws SyncException 
    {
        Sync_item super_sync_item_response = super.setOldSuperSyncItem(sync_mgr, item, index);
        
        // In Evvemex slow sync an end-receiving event is fired for the item's local id after the
        // inherited handling.
        if (currentSyncMode() == SyncMLProtocol.AlertCode.EVVEMEX_SLOW_SYNC) {
            ((IMA_sync_event_mgr)sync_mgr.event_manager()).fire_end_end_receiving(item.local_id());
        }
        return super_sync_item_response;
    }

    /**
     * Two-way sync and any other mode use the inherited collection unchanged.
     */
    @Override
    protected void collect_client_modifications(SyncMLProtocol.AlertCode code) {
        switch(code) {
            case EVVEMEX_SLOW_SYNC:
                // in contrast to the inherited method, no documents are collected here
                return;
            case TWO_WAY_SYNC:
            default:
                super.collect_client_modifications(code);
        }
    }

        
    // Evvemex slow sync
    @Override
    public List<String> createCorrectionGet() {

        // Builds one SyncML Item string per key of id_to_server_hash. Target and Source both carry
        // this source's URI, and Data carries the parsed id's string form. The stored hashes are
        // not used here, and an empty map yields an empty list. A key that is not a valid document
        // id aborts the whole list with a RuntimeException.
        List<String> corrections = new ArrayList<> ();

        for (String id : id_to_server_hash.keySet()) { 
            StringBuilder buffer = new StringBuilder();

            try {
                Managed_document_id  id_object = new Managed_document_id(id);

                buffer.append("<Item>");
                buffer.append("<Target>"); 
                buffer.append("<LocURI>").append(getSourceURI()).append("</LocURI>"); 
                buffer.append("</Target>");
                buffer.append("<Source>");
                buffer.append("<LocURI>").append(getSourceURI()).append("</LocURI>");
                buffer.append("</Source>");
                buffer.append("<Meta>");
                buffer.append("<Type xmlns='syncml:metinf'>application/xml</Type>");
                buffer.append("</Meta>");
                buffer.append("<Data>").append(id_object).append("</Data>");
                buffer.append("</Item>");

                corrections.add(buffer.toString());
            }
            catch(Invalid_document_id_error e) {
                throw new RuntimeException(e);
            }
        }

        return corrections;
    }


    /**
     * Orders entries by their reference-id strings using SYNC_ORDER, so the collected server list
     * stays sorted as entries are added.
     */
    private final Comparator<ServerHashEntry>  serverHashEntryComparator = (l,r) -> {
        return SYNC_ORDER.compare(l.id, r.id);
    };


    /**
     * Requests "IDAEntryRequest" for the sync user and SAX-parses the reply. Each E element
     * carries the attributes i (document id), h (hash) and t (time). An id that fails to parse is
     * skipped. A fixture id is logged as a delete operation instead of being listed. Other ids are
     * listed only when their entity name is in entitiyNamesToSynchronize. The list's backing list
     * is returned.
     */
    protected Collection<ServerHashEntry> collectServerIds( IMA_sync_mgr sync_mgr) 
        throws IOException 
    {
        Reader response = requestReader( getSyncUser(), "IDAEntryRequest", sync_mgr);

        Sorted_array_list<ServerHashEntry> server_id_list =
                        new Sorted_array_list < ServerHashEntry > (serverHashEntryComparator);

        XMLReader reader = Xml.createXmlReader();
        reader.setContentHandler(
        new XML_sax_event_receiver() {
            // SimpleDateFormat is not thread-safe, so each handler gets its own instance. The time
            // is parsed in the default time zone into epoch milliseconds.
            final SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            @Override
            public void startElement(String uri, String localName, String qName, Attributes xml_attributes) 
                    throws SAXException 
            {
                String hash, time;

                if (localName.equals("E")) {
                    Managed_document_id id_object;
                    try {
                        id_object = Managed_document_id.get(xml_attributes.getValue("i"));
                    }
                    catch(Invalid_document_id_error e) {
                        Assert.debug(e);
                        // This return also skips super.startElement for that element.
                        return;
                    }

                    hash = xml_attributes.getValue("h");
                    time = xml_attributes.getValue("t");

                    try {
                        long serverTime = date_format.parse(time).getTime();

                        if (id_object.is_fixture()) {
                            Delete_operation delete_operation = new Delete_operation(id_object, "", 
                                            File_line.file_line("Standarddokument gelöscht"), Lists.immutableListOf(Collections.emptyList()));
                            log_manager().log(delete_operation);
                        }
                        else if (entitiyNamesToSynchronize.contains(id_object.entity_name())) {
                            server_id_list.add(new ServerHashEntry(id_object, hash, serverTime));
                        }
                    }
                    catch(NumberFormatException | ParseException nfe) {
                        // A bad time ends the whole parse; the SAXException is rewrapped below as
                        // an IOException.
                        throw new SAXException(String.format("parsing failed(id=%s,hash=%s,time=%s)",
                                id_object, hash, time), nfe);
                    }
                }
                super.startElement(uri, localName, qName, xml_attributes);
            }
        });
        try {
            reader.parse(new InputSource(response));
        } catch (SAXException e) {
            throw new IOException(e);
        }

        return server_id_list.backed_array_list();
    }

       
    protected final Collection<ServerHashEntry> start_collecting_remote_hash_entries(IMA_sync_mgr sync_mgr) 
        throws ExecutionException, InterruptedException 
    {
        // Runs collectServerIds on the context's executor but blocks on get right away, so the
        // caller waits. An IOException arrives wrapped in an ExecutionException.
        Future<Collection<ServerHashEntry>> server_ids_collection = executor_service().submit( () -> collectServerIds(sync_mgr));
        return server_ids_collection.get();
    }


    protected ExecutorService executor_service() {
        return getContext().executor_service();
    }


    protected final Future<Advanced_hash_set<Managed_document_id>> collect_local_ids() 
    {

        // Returns without waiting; getCorrectionSyncItems blocks on the future only when no single
        // document id was requested.
        return executor_service().submit(() -> all_local_ids());
    }

    /**
     * Set at the end of getCorrectionSyncItems to the number of documents to upload. It is
     * reported for the slow, Evvemex slow and refresh-from-client modes.
     */
    protected int clientCount = 0;

    @Override
    public int clientItemsCount() {
        switch (currentSyncMode()) {
            case EVVEMEX_SLOW_SYNC :
            case SLOW_SYNC :
            case REFRESH_SYNC_FROM_CLIENT :
                return clientCount;
            case TWO_WAY_SYNC :
            default :
                return super.clientItemsCount();
        }
    }


    /**
     * Yields an empty string when there is no local document. Otherwise it yields the document's
     * stored hash, or the legacy hash when none is stored.
     */
    protected CharSequence document_hash(Optional<Managed_document> local_document) {
        CharSequence local_hash = "";
        if (local_document.isPresent()) {
            local_hash = local_document.get().document_hash()
                   .orElse(legacyHashCode(local_document.get()));
        }
        return local_hash;
    }


    /**
     * For the entity name "Document", this is true only when the server time is strictly earlier
     * than the local lastChange. For any other entity name it is always true.
     */
    protected boolean time_diff_workaround(ServerHashEntry server_entry, Managed_document local_document) 
    {
        boolean valid = false;

        if (local_document.id().entity_name().equals("Document")) {
            valid = server_entry.serverTime < local_document.lastChange();
        }
        else {
            valid = true;
        }

        return valid;
    }


    /**
     * Uploads only when a local document exists, its hash differs from the server's, and the time
     * check passes. Example: a Document with server time 100 and local lastChange 200 and
     * differing hashes is uploaded.
     */
    protected boolean should_upload(ServerHashEntry server_entry,
                                    Optional<Managed_document> local_document) 
    {
        boolean upload = false;

        if ( ! local_document.isPresent()) {
            upload = false;
        }
        else {
            upload = ! server_entry.hash.equals(document_hash(local_document))
                             && time_diff_workaround(server_entry, local_document.get());
        }
        return upload;
    }


    /**
     * A missing local document is always downloaded, and equal hashes never are. With differing
     * hashes, only a Document whose server time is newer than its lastChange is downloaded. For
     * other entity names this returns false, so should_upload then queues them. A Document whose
     * server time equals lastChange is neither downloaded nor uploaded.
     */
    protected boolean should_download(ServerHashEntry server_entry, 
                                    Optional<Managed_document> local_document) 
    {
        if ( ! local_document.isPresent()) {
            return true;
        }
        if ( server_entry.hash.equals(document_hash(local_document))) {
            return false;
        }
        if (local_document.get().id().entity_name().equals("Document")) {
            return server_entry.serverTime > local_document.get().lastChange();
        }
        else {
            return false;
        }
    }

    /**
     * Loads only ids present in the local set, in TRANSIENT state. A null load result becomes an
     * empty Optional.
     */
    protected Optional<Managed_document> local_document(Advanced_hash_set<Managed_document_id> local_ids,
                                                        Managed_document_id id) 
    throws Managed_exception 
    {
        if (local_ids.contains(id)) {
            return Optional.ofNullable(
                    load_document(id, Managed_document.StateType.TRANSIENT));
        }
        else {
            return Optional.empty();
        }
    }


    /**
     * Records an id to fetch from the server. createCorrectionGet and the server item count read
     * these entries.
     */
    public void addIdToServerHash(String documentId, String hash) {
        id_to_server_hash.put(documentId, hash);
    }

    
    @Override
    public List<Sync_item> getCorrectionSyncItems(IMA_sync_mgr  ima_sync_mgr) {
        // Cleared first so that each correction pass starts from an empty download set.
        id_to_server_hash.clear();

        try {
            ima_sync_mgr.caption("IMASync - Korrekturabgleich");
            ima_sync_mgr.description("Daten vom Server sammeln");
            
            String documentId = ima_sync_mgr.getDocumentId();
            List<Managed_document> documentsToUpload = new ArrayList<> (1024);
            Collection<ServerHashEntry> serverHashEntries = start_collecting_remote_hash_entries(ima_sync_mgr);
            boolean initial_sync = false;
            
            Advanced_hash_set<Managed_document_id> local_ids;
            
            // With a single requested document, the local set holds only that id and the server
            // entries are reduced to the matching one, or to none. The initial-sync shortcut is
            // then never taken.
            if (documentId != null) {
                Managed_document_id id = new Managed_document_id(documentId);
                local_ids = new Advanced_hash_set<> ();
                local_ids.add(id);
                ServerHashEntry matchingHashEntry = null;
                for (ServerHashEntry hashEntry : serverHashEntries) {
                    if (hashEntry.id.equals(documentId)) {
                        matchingHashEntry = hashEntry;
                        break;
                    }
                }
                if (matchingHashEntry != null) {
                    serverHashEntries.clear();
                    serverHashEntries.add(matchingHashEntry);
                }
                else {
                    serverHashEntries.clear();
                }
            } 
            else {
                local_ids = collect_local_ids().get();
                // With at most one local id, every server entry is downloaded without comparing
                // hashes.
                initial_sync = local_ids.size() <= 1;
            }

            if (ima_sync_mgr.isSyncToBeCancelled()) {
                // Cancellation returns null instead of a list.
                return null;
            }

            ima_sync_mgr.description("Serverdaten mit lokalen Daten vergleichen");

            int progress_count = 0;

            for (ServerHashEntry server_entry : serverHashEntries) {
                Managed_document_id server_id = new Managed_document_id(server_entry.id);
                String server_item_hash = server_entry.hash;

                if (initial_sync) {
                    addIdToServerHash(server_id.toString(), server_item_hash);
                }
                else {
                    Optional<Managed_document> local_document = local_document(local_ids, server_id);

                    if (local_document.isPresent()) {
                        // Matched local ids are removed here, so the later pass uploads only local
                        // documents that no server entry named.
                        local_ids.remove(local_document.get().id());
                    }

                    if (should_download(server_entry, local_document)) {
                        addIdToServerHash(server_id.toString(), server_item_hash);
                    }
                    else if (should_upload(server_entry, local_document)) {
                        documentsToUpload.add(local_document.get());
                    }
                }
                // Each server entry adds 2. The total is recomputed on every entry because
                // local_ids shrinks. Example: at the 50th entry the count is 100; with 50 server
                // and 150 local ids that gives 100 * 100 / 200 = 50, and the increment is 50 minus
                // the current value. The total is at least 1 here because the loop has an entry.
                progress_count += 2;

                if (ima_sync_mgr.isSyncToBeCancelled()) {
                    return null;
                }
                
                int progress_total = serverHashEntries.size() + local_ids.size();
                
                if (progress_count % 100 == 0) {
                    
                    int val = progress_count * 100 / progress_total;
                    
                    ima_sync_mgr.progressSourceHelper().fire_progress_increment(
                            val - ima_sync_mgr.progressSourceHelper().currentProgressValue());                
                }
            }

            /* add all other local entities */
            for (Managed_document_id id : local_ids) {
                if (id.is_fixture()) 
                    continue;

                progress_count++;               
                try {
                    documentsToUpload.add(
                            load_document(id, Managed_document.StateType.TRANSIENT));

                    // This pass divides on the same 0..100 scale as the first pass. Example:
                    // progress_count 210 with 100 server and 100 local ids gives 210 * 100 / 200 = 105.
                    int val = progress_count * 100 / 
                            (serverHashEntries.size() + local_ids.size());

                    ima_sync_mgr.progressSourceHelper().fire_progress_increment(
                                    val - ima_sync_mgr.progressSourceHelper().currentProgressValue());
                }
                catch(Exception e) {
                    Assert.debug(e);
                }
            }

            // The server item count is the number of ids to download, and clientCount is the
            // number of documents to upload. Every queued document is handed to the adapter in the
            // INSERTED state. Any exception in the pass is rethrown as a RuntimeException.
            serverItemsCount(id_to_server_hash.size());
            SystemUtil.logger.info(String.format("%s must be synced FROM server",
                    id_to_server_hash.size()));
            SystemUtil.logger.info(String.format("%s must be synced TO server", documentsToUpload.size()));
            clientCount = documentsToUpload.size();
            ima_sync_mgr.messageSourceHelper().setDescription("");

            return new SyncItemAdapter (this, documentsToUpload, Sync_item.SyncItemState.INSERTED);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Loads through the persistent store in the given state.
     */
    protected Managed_document load_document(Managed_document_id id, Managed_document.StateType state) 
        throws Managed_exception 
    {
        return persistentStore().load(state, id);
    }


    /**
     * Computes the hash from a LegacyImaSyncDocument wrapper. document_hash uses it when the
     * document carries no stored hash.
     */
    @Deprecated
    public String legacyHashCode(Managed_document doc) 
    {
        LegacyImaSyncDocument legacyDoc = new LegacyImaSyncDocument(doc);

        return legacyDoc.getHash();
    }

    /**
     * The id is kept as its reference-id string, so it can be compared with the document id string
     * passed in. The hash is trimmed so that surrounding whitespace from the server does not
     * defeat the equals test. serverTime is in epoch milliseconds.
     */
    protected class ServerHashEntry {
        String id;
        String hash;
        long serverTime;

        ServerHashEntry(Managed_document_id id, String hash, long serverTime) {
            this.id = id.reference_id();
            this.hash = hash.trim();
            this.serverTime = serverTime;
        }
    }

    /**
     * After the inherited handling, status 402 whose status info holds exactly one comma-separated
     * token is thrown as a Broker_sync_exception for that document id. Empty info, or more than
     * one token such as "a,b", returns false. A token that is not a valid id becomes a
     * RuntimeException. Other status codes return false.
     */
    @Override
    public boolean exception_occurred(SyncException e) 
        throws SyncException 
    {
        super.exception_occurred(e);
        
        if (e.getStatusCode() == 402) {
            String id = galteza.text.Strings.nullToEmpty(e.getStatusInfo());

            if (id.isEmpty()) {
                return false;
            }

            StringTokenizer tokenizer = new StringTokenizer (id, ",");

            if (tokenizer.hasMoreTokens()) {
                id = tokenizer.nextToken();
            }
            if (tokenizer.hasMoreTokens()) {
                return false;
            }

            try {
                Managed_document_id brokeredDocId = new Managed_document_id(id);

                throw new Broker_sync_exception(brokeredDocId);
            }
            catch(Invalid_document_id_error e1) {
                throw new RuntimeException(e1);
            }
        }
        return false;
    }
}
