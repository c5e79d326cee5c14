/*
 * Keeps a history of documents passed to add, as a bounded in-memory queue mirrored into a
 * file-backed queue that the constructor reloads. add records items only for documents that pass
 * history_enabled. It writes memory at once and the file on the context's executor, both through
 * one synchronized helper. Menus are built on demand: each dynamic list's create_children_actions
 * calls initialize, which groups the in-memory items by day into plain actions, per-day submenus
 * and one overflow submenu.
 */
package ima.history;

import fad.queue.File_object_queue;
import fad.queue.Memory_object_queue;
import fad.queue.Object_queue;
import fad.swingXt.action.Swing_action;
import fad.swingXt.action.Swing_action_list;
import fad.swingXt.action.Swing_dynamic_action_list;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.SystemUtil;

import ima.controller.Customer;
import ima.controller.Customer_supplier;
import ima.controller.IMA_ui_document;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import javax.swing.Action;

import galteza.core.Dates;
import galteza.core.Functions;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

import net.evvemex.ima.IMA_app_advisor;

public class IMA_ui_history_mgr {
    

    /**
     * Once a queue holds this many items, the private add removes its head before appending; items
     * reloaded from the file bypass this cap.
     */
    private static final short MAX_QUEUE_ENTRIES = 512;
    /**
     * The overflow submenu stops once it grows past this, so it ends with at most 26 entries.
     */
    private static final short MAX_LIST_ENTRIES = 25;
    private static final short MAX_GROUP_ENTRIES = 10;
    /**
     * Cap on plain actions before the first separator; day submenus are then added while the list
     * holds at most twice this many.
     */
    private static final short MAX_TOP_LEVEL_ACTIONS = 10;
    
    private final Object_queue<HistoryItem> historyQueue = new Memory_object_queue();
    private final File_object_queue<HistoryItem> persistentHistoryQueue;




    private final Managed_context documentContext;
    private final ExecutorService executorService;

    public IMA_ui_history_mgr(IMA_app_advisor ima_app_advisor)
    {
        Stopwatch stopwatch = Stopwatch.emplace_started();
        try
        {
            this.documentContext = ima_app_advisor.managed_context();
            this.executorService = documentContext.executor_service();

            File queueFile = new File(ima_app_advisor.getUserData().getLocalAppData(), "history.queue");
            try
            {
                this.persistentHistoryQueue = new File_object_queue(queueFile);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }

            // If the stored queue cannot be read back, it is discarded: the file is closed,
            // deleted and reopened, and the reload is tried once more with its result ignored.
            if (!initializeInMemoryQueue())
            {
                try
                {
                    this.persistentHistoryQueue.close();
                    queueFile.delete();

                    this.persistentHistoryQueue.open();
                    initializeInMemoryQueue();
                    
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }

        }
        finally
        {
            SystemUtil.logger.info("history(construct IMA_ui_history_mgr) " + stopwatch);
        }
    }

    /**
     * Copies each persisted item, in queue order, into memory and logs the count; any Throwable is
     * reported through Assert.debug and returned as false so the constructor can reset the file.
     */
    private boolean initializeInMemoryQueue() {
        try {
            int i = 0;
            for (HistoryItem item : this.persistentHistoryQueue) {
                this.historyQueue.add(item);
                i++;
            }
            SystemUtil.logger.info("history(size: " + i + ")");
            return true;
        }
        catch (Throwable e)
        {
            Assert.debug(e);
        }
        return false;
    }

    /**
     * Skips documents that history_enabled rejects and an item equal to the current tail, so the
     * queue gains no consecutive duplicates.
     */
    public void add(IMA_ui_document document)
    {
        Managed_document_id id = null;
        final Managed_document managed_document = document.model_document();
        if (!history_enabled(managed_document)) return;

        Stopwatch stopwatch = Stopwatch.emplace_started();
        try
        {
            id = managed_document.id();

            // Set only when the document supplies a customer, so the customer filter in
            // create_action_list can match it.
            Optional customerId = Optional.empty();
            if (managed_document instanceof Customer_supplier)
            {
                Optional<Customer> customer = ((Customer_supplier) managed_document).customer();
                if (customer.isPresent()) customerId = Optional.of(customer.get().id());
            }
            HistoryItem item = new HistoryItem(id, customerId, System.currentTimeMillis());

            if (item.equals(this.historyQueue.tail()))
                return;

            add(this.historyQueue, item);

            // The file write runs on the executor so the caller does not wait for I/O; the lock on
            // the private add keeps it from interleaving with memory updates.
            executorService.submit(() -> add(this.persistentHistoryQueue, item));
        }
        finally
        {
            if (stopwatch.is_slow()) SystemUtil.logger.info(String.format("history(add_element IMA_ui_history_mgr %s) ", id) + stopwatch);
        }
    }

    public synchronized void close() throws IOException {
        this.persistentHistoryQueue.close();
    }

    /**
     * Evicts the head at the cap, then appends; e.g. a queue of 512 loses its oldest entry and
     * stays at 512. Runtime failures are reported, not thrown, and lastWriteAccess is updated for
     * the in-memory queue even when the append failed.
     */
    private synchronized void add(Object_queue<HistoryItem> queue, HistoryItem new_tail)
    {
        try
        {
            if ((queue.size() >= MAX_QUEUE_ENTRIES)) queue.remove();
            queue.add(new_tail);
        }
        catch (RuntimeException e)
        {
            Assert.debug(e);
        } finally {
            if (queue == this.historyQueue) touch();
        }
    }

    /**
     * True only when history is configured on, storing is enabled, the id is not a file id, a
     * persistent store exists and no insertion is still required; a Managed_exception becomes
     * unchecked.
     */
    private boolean history_enabled(Managed_document managed_document) {
        try
        {
            boolean is_file_id = managed_document.id().is_file_id();
            return managed_document.configuration().history_enabled()
                    && managed_document.isStoreEnabled()
                    && !is_file_id
                    && managed_document.has_persistent_store()
                    && !managed_document.persistent_store().insertion_required(managed_document.id());
        }
        catch (Managed_exception managed_exception)
        {
            throw new RuntimeException(managed_exception);
        }
    }

    
    /**
     * With no customer every item passes; otherwise only items whose customerId equals the
     * customer's id as a string.
     */
    public Swing_action_list create_action_list(Managed_document context_document, Optional<Customer> customer)
    {
        return createActionList(context_document, (historyItem ->
        {
            return !customer.isPresent() || customer.get().id().toString().equals(historyItem.customerId);
        }));
    }
    
    public Swing_action_list createActionList(Managed_document context_document, Functions.Function<Boolean, HistoryItem> filter)
    {
        // Children are built by create_children_actions rather than here, so they reflect the
        // queue when that method runs.
        Swing_action_list swing_action_list = new Dynamic_history_action_list(this, context_document, filter);
        swing_action_list.setName("Verlauf");
        return swing_action_list;
    }
    
    private static class Dynamic_history_action_list extends Swing_dynamic_action_list
    {
        private final IMA_ui_history_mgr ui_history_mgr;
        private final Managed_document context_document;
        private final Managed_context ctx;
        private final Functions.Function<Boolean, HistoryItem> filter;

        public Dynamic_history_action_list(IMA_ui_history_mgr ui_history_mgr, Managed_document context_document, Functions.Function<Boolean, HistoryItem> filter) {
            this.ui_history_mgr = ui_history_mgr;
            this.context_document = context_document;
            this.filter = filter;
            this.ctx = Managed_context.getDefaultContext();
        }

        @Override
        protected Collection<Action> create_children_actions()
        {
            try
            {
                Swing_action_list swing_action_list = ui_history_mgr.initialize(new Swing_action_list(), filter, context_document);
                if (swing_action_list.size() == 0)
                {
                    Swing_action swing_action = new Swing_action();
                    swing_action.setName("Keine Eintr\u00e4ge vorhanden");
                    swing_action_list.add(swing_action);
                }
                return swing_action_list;
            }
            catch (Managed_exception managed_exception)
            {
                throw new RuntimeException(managed_exception);
            }
        }
    }
    
    //region access
    
    private long lastWriteAccess = -1L;

    private void touch() {
        this.lastWriteAccess = System.currentTimeMillis();
    }

    public long getLastWriteAccess() {
        return lastWriteAccess;
    }

    //endregion

   
    private static void emplace(TreeMap<Date, LinkedHashSet<HistoryItem>> treeMap, HistoryItem item) {
        // Truncates the timestamp to a whole multiple of MILLIS_PER_DAY, so items from the same
        // epoch-based day share a key; e.g. 2.5 days maps to the 2-day key. The set ignores an
        // item equal to one already stored that day.
        Date key = new Date(item.timestamp - (item.timestamp % Dates.MILLIS_PER_DAY));
        LinkedHashSet<HistoryItem> linkedHashSet = treeMap.get(key);
        if (linkedHashSet == null) treeMap.put(key, linkedHashSet = new LinkedHashSet<>());
        linkedHashSet.add(item);
    }

    /**
     * Holds the manager's lock while reading the queue, so concurrent adds wait.
     */
    private synchronized Swing_action_list initialize(Swing_action_list swing_action_list, Functions.Function<Boolean, HistoryItem> filter, Managed_document context_document) throws Managed_exception {
        Managed_context ctx = Managed_context.getDefaultContext();
        
        // Reverse key order makes firstEntry the newest day.
        TreeMap<Date, LinkedHashSet<HistoryItem>> treeMap = new TreeMap<>(Collections.reverseOrder());
        for (HistoryItem item : this.historyQueue)
        {
            // Drops nulls, items the filter rejects, the context document itself and items whose
            // document loads as transient.
            if (item == null) continue;
            if (!filter.apply(item)) continue;
            if (item.id.equals(context_document.id().absolute_id())) continue;
            if (ctx.load(item.id).isTransient()) continue;
            emplace(treeMap, item);
        }

        // Phase one: newest items become plain actions, up to ten. Each handled item leaves its
        // day, so a partly used day carries only leftovers into phase two; e.g. a 14-item newest
        // day gives 10 actions and a 4-item submenu.
        while (!treeMap.isEmpty() && swing_action_list.size() < MAX_TOP_LEVEL_ACTIONS)
        {
            // Iterates over a sorted copy because the loop removes items from the underlying set.
            for (HistoryItem item : new TreeSet<>(treeMap.firstEntry().getValue()))
            {
                HistoryOpenAction action = new HistoryOpenAction(item);
                if (!swing_action_list.contains(action))
                    swing_action_list.add(action);
                treeMap.firstEntry().getValue().remove(item);
                if (treeMap.firstEntry().getValue().isEmpty()) treeMap.remove(treeMap.firstKey());
                if (swing_action_list.size() >= MAX_TOP_LEVEL_ACTIONS) break;
            }
        }
        if (!treeMap.isEmpty()) swing_action_list.addGlue();

        // Phase two: each remaining day, newest first, becomes a submenu titled with its date in
        // the default locale.
        while (!treeMap.isEmpty() && swing_action_list.size() <= MAX_TOP_LEVEL_ACTIONS * 2)
        {
            Swing_action_list group = new Swing_action_list();
            group.setName(new SimpleDateFormat("EEEE, d. MMMM yyyy").format(treeMap.firstKey()));
            swing_action_list.add(group);
            for (HistoryItem item : new TreeSet<>(treeMap.firstEntry().getValue())) {
                group.add(new HistoryOpenAction(item));
            }

            treeMap.remove(treeMap.firstKey());
        }
        // Phase three: all older days go, newest first and without duplicates, into one overflow
        // submenu.
        if (!treeMap.isEmpty())
        {
            swing_action_list.addGlue();
            Swing_action_list group = new Swing_action_list();
            group.setName("fr\u00fchere Eintr\u00e4ge");
            swing_action_list.add(group);
            for (Date elm : treeMap.keySet())
            {
                for (HistoryItem item : new TreeSet<>(treeMap.get(elm)))
                {
                    HistoryOpenAction action = new HistoryOpenAction(item);
                    if (!group.contains(action)) group.add(action);
                    if (group.size() > MAX_LIST_ENTRIES) break;
                }
                if (group.size() > MAX_LIST_ENTRIES) break;
            }
        }
        
        return swing_action_list;
    }



    /**
     * Opens the item's document via cmd_open with its id as parameter, labelled with the loaded
     * document's description; load failures propagate as Managed_exception.
     */
    static
    class HistoryOpenAction extends Swing_action
    {
        HistoryOpenAction(HistoryItem item) throws Managed_exception {
            setName(Managed_document.load(item.id).description());
            setDoCommand("cmd_open");
            putParameter("id", item.id);
        }
    }

}
