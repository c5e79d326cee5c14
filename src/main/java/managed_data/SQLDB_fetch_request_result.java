/*
 * Builds the result list of a fetch request from a persistent store whose SQL queries return
 * XML:DB resource sets, and hands each entry out as a document, an id or its XML text, depending
 * on the request's result type. arrangeResult runs the cached SQL query and keeps only ids that an
 * optional XQuery also returns. It then applies offset and limit and drops documents that fail any
 * word of the filter pattern, storing the surviving ids in the inherited list. size, get, getId
 * and the iterators all read through getArrangedResult, which first arranges when auto-arrange is
 * on and no result is arranged yet. A listener is polled during arranging; it may receive snapshot
 * blocks or stop the run.
 */
package managed_data;

import fad.collection.event.ObservableList;
import fad.swingXt.Pattern_model;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.SortDescriptor;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.xml.sax.TerminationException;

import fusion.lang.Strings;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

public class SQLDB_fetch_request_result<E> extends Fetch_request_result<E>
{

    /**
     * Set only when an arrange run completes and cleared when one starts, so after an aborted or
     * failed run the next read with auto-arrange on arranges again.
     */
    private boolean arranged = false;
    /**
     * True while arrangeResult runs; it blocks nested runs and lets the comparator keep the
     * database order.
     */
    private boolean rearrange=false;

    protected SQLDB_persistent_store store;

    /**
     * Document loaded by the latest match call; that call turns it transient once it ends.
     */
    private Managed_document current = null;

    /**
     * Built lazily by getSQLQuery and reused afterwards.
     */
    private String sqlQuery;

    public SQLDB_fetch_request_result(Managed_fetch_request<E> request, SQLDB_persistent_store Store)
    {
        super(request);
        SortDescriptor sort = request.getSortDescriptor();
        this.store = Store;
        setSortDescriptor(sort);
    }

    @Override
    protected Comparator<Managed_document_id> createComparator()
    {
        return new Managed_sorting<Managed_document_id>(getSortDescriptor())
        {
            @Override
            public int compare(Managed_document_id o1, Managed_document_id o2)
            {
                // While arranging with store sorting enabled, every pair compares equal, so a sort
                // that keeps equal elements in place leaves the database order unchanged.
                if (isRearranging() && getFetchRequest().isStoreSortingEnabled())
                {
                    return 0;  // keep result order of DB
                }
                return super.compare(o1, o2);
            }
        };
    }

    @Override
    public Iterator<E> iterator()
    {
        return listIterator();
    }

    @Override
    public ListIterator<E> listIterator()
    {
        // Walks the arranged ids and converts each one to the result type only when next or
        // previous reaches it; add, remove and set all throw.
        return new ObservableList.ObservableListIterator(new ListIterator<E>()
        {
            // Taken once, when the iterator is created, and this may itself trigger arranging.
            final ListIterator<Managed_document_id> it = getArrangedResult().listIterator();

            @Override
            public void add(E e)
            {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public boolean hasNext()
            {
                return it.hasNext();
            }

            @Override
            public boolean hasPrevious()
            {
                return it.hasPrevious();
            }

            @Override
            public E next()
            {
                return createObject(it.next());
            }

            @Override
            public int nextIndex()
            {
                return it.nextIndex();
            }

            @Override
            public E previous()
            {
                return createObject(it.previous());
            }

            @Override
            public int previousIndex()
            {
                return it.previousIndex();
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("not implemented");
            }

            @Override
            public void set(E e)
            {
                throw new UnsupportedOperationException("not implemented");
            }

        });
    }

    private String createContent(Managed_document_id id) throws Managed_exception
    {
        // Returns the stored XML text for the id's relative part; used for the string result type.
        return store.xml_string(id.relative_id());
    }

    @Override
    public Managed_document_id getId(int index)
    {
        // Unlike get, an out-of-range index fails as List.get does rather than yielding null.
        return getArrangedResult().get(index);
    }

    /**
     * True when any listed field's value, as text, contains a match for the pattern; fields whose
     * value is null or whose lookup throws are skipped.
     */
    private boolean matchFields(Managed_document doc, List<Meta_data> fields, Pattern pattern)
    {
        for (Meta_data data : fields)
        {
            try
            {
                Object value = doc.selectValue(data.getPath());
                if (value == null)
                {
                    continue;
                }
                String strValue = value.toString();
                if (pattern.matcher(strValue).find())
                {
                    return true;
                }
            }
            catch (Throwable e)
            {
            }
        }
        return false; // undefined field for document/query
    }

    private boolean matchDefaultFields(Managed_document doc, Pattern pattern)
    {
        // Reads values from this.current, which match sets to the same document it passes in as
        // doc.
        List<? extends Meta_data> list = this.current.configuration().getMetaDataList();
        for (Meta_data data : list)
        {
            Object value = this.current.get(data.getName());  
            if (value == null)
            {
                continue;
            }
            String strValue = value.toString();
            if (pattern.matcher(strValue).find())
            {
                return true;
            }
        }
        return false; // undefined field for document/query
    }

    private boolean match(Pattern pattern, Managed_document_id docId)
    {
        try
        {
            // Loads the full document so its values can be tested; if loading fails, the failure
            // is reported and counts as no match.
            this.current = Managed_document.load(docId);
            List<Meta_data> fields = getFetchRequest().getFilterFields();
            // The request's explicit filter fields take precedence; when there are none, every
            // metadata entry of the document's configuration is searched.
            if (fields.size() > 0)
            {
                return matchFields(this.current, fields, pattern);
            }
            return matchDefaultFields(this.current, pattern);
        }
        catch (Managed_exception ex)
        {
            Assert.assertErrorLoading(docId);
            return false;
        }
        finally
        {
            if (this.current != null)
            {
                // Returns the loaded document to the transient state after each test, whether or
                // not it matched.
                this.current.turn_into(Managed_document.StateType.TRANSIENT);
            }
        }
    }

    private long schedule(long last, ArrangeListener<E> arrangeListener)
            throws TerminationException
    {
        // A pending new arrange request aborts this run through TerminationException.
        if (arrangeListener != null && arrangeListener.arrangeScheduled())
        {
            throw new TerminationException();
        }
        // At most about every 500 ms, the ids found so far are offered to the listener, and a true
        // answer aborts the run; for example, checks at 0 ms and 300 ms do nothing, while a check
        // at 520 ms fires and resets last.
        if (arrangeListener != null && (System.currentTimeMillis() - last) >= 500)
        {
            if (fireArrangeResultBlock(arrangeListener))
            {
                throw new TerminationException();
            }
            last = System.currentTimeMillis();
        }
        return last;
    }

    /*--------------------------------------------------------------------------------
    Interface Fetch_request_result
    --------------------------------------------------------------------------------*/
    @Override
    public boolean arrangeResult(Fetch_request_result.ArrangeListener<E> arrangeListener)
    {
        // Refuses a nested run and returns false without touching the current list.
        if (isRearranging())
        {
            return false;
        }

        rearrange = true;
       
        this.arranged = false;
        try
        {
            // Drops the previous result before refilling; arranged stays false until the loop
            // completes.
            this.list.clear();
            ResourceSet res = fetch();
            int i=0,n=0;
            Set<Managed_document_id> list = null;

            // An XQuery in the request's query property narrows the result to the ids it also
            // returns; without one, list stays null and every id passes this test.
            String xqueryFilter = Strings.nullToEmpty(getFetchRequest().getProperty("query"));
            if (!xqueryFilter.isEmpty())
            {
                list = new HashSet<>();
                ResourceSet set = this.store.queryResourceSet(xqueryFilter);

                ResourceIterator rIter = set.getIterator();
                while (rIter.hasMoreResources())
                {
                    Resource resource = rIter.nextResource();
                    Optional<Managed_document_id> result = Query_persistent_store.xmldb_resource_to_id(resource);
                    if (result.isPresent())
                    {
                        list.add(result.get());
                    }
                }
            }

            // The scanned index range is [offset, n); for example, offset 10, limit 5 and 100
            // resources scan indexes 10 to 14, while limit 40 with 30 resources leaves n at 30. A
            // negative limit scans up to the set's size, and a limit of zero makes n equal to -1,
            // so nothing is scanned. The window counts raw resources, so entries skipped below
            // still use up the limit.
            int offset = (int) getFetchRequest().getOffset();
            int limit = (int) getFetchRequest().getLimit();
            i = offset;
            n = (int) res.getSize();
            if (limit == 0)
            {
                n = -1;
            }
            if (limit > 0 && offset + limit < n)
            {
                n = offset + limit;
            }

            long last             = System.currentTimeMillis();
            String patternString  = getFetchRequest().getFilterPattern();
            List<Pattern> filters = new ArrayList<Pattern>();

            if (!StringUtil.isEmpty(patternString))
            {
                // Each space-separated word becomes its own pattern through Pattern_model's
                // plain-text handling, and a document must match all of them; for example, "red
                // car" yields two patterns.
                for (String s : patternString.split(" "))
                {
                    Pattern_model pm = new Pattern_model();
                    pm.setPlainText(s);
                    filters.add(pm.getPattern());
                }
            }

            for (; i < n; i++)
            {
                Resource res2 = res.getResource(i);
                // Resources that carry no valid id, or whose id can't be read, are skipped.
                if (Query_persistent_store.valid_id_resource(res2) == false)
                {
                    continue;
                }
                Optional<Managed_document_id> doc=null;
                try
                {
                    doc = Query_persistent_store.xmldb_resource_to_id(res2);
                }
                catch (Managed_exception ex)
                {
                    Assert.debug(ex);
                    continue;
                }
                if (!doc.isPresent())
                {
                    continue;
                }
                if (list == null || list.contains(doc.get()))
                {
                    if (filters.size() == 0)
                    {
                        getArrangedResult().add(doc.get());
                    }
                    else
                    {
                        boolean found = true;
                        Iterator<Pattern> iter = filters.iterator();
                        // Stops at the first pattern the document fails, which leaves found false
                        // so the id is left out. Because each match loads a document, the listener
                        // is polled after every pattern that matches.
                        while (iter.hasNext() && (found = match(iter.next(), doc.get())))
                        {
                            last = schedule(last, arrangeListener);
                        }
                        if (found)
                        {
                            getArrangedResult().add(doc.get());
                        }
                    }
                    // Polled after every id that passes the XQuery set, whether or not that id was
                    // added.
                    last = schedule(last, arrangeListener);
                }
            }
            this.arranged = true;
            // The listener is told of completion only after arranged is set, so it can read the
            // full result.
            fireArrangeFinished(arrangeListener);
            return true;
        }
        catch (TerminationException ex)
        {
            // An aborted run leaves an empty result with arranged still false.
            this.list.clear();
            return false;
        }
        catch (XMLDBException ex)
        {
           throw new RuntimeException(ex);
        }
        catch (Managed_exception ex)
        {
            this.list.clear();
            throw new RuntimeException(ex);
        }
        finally
        {
            // Cleared on every exit, including after an exception, so a later call can arrange
            // again.
            rearrange = false;
        }
    }

    protected void fireArrangeFinished(Fetch_request_result.ArrangeListener<E> arrangeListener)
    {
        if (arrangeListener != null)
        {
            arrangeListener.arrangeFinished(this);
        }
    }

    protected boolean fireArrangeResultBlock(Fetch_request_result.ArrangeListener<E> arrangeListener)
    {
        if (arrangeListener != null)
        {
            // Copies the ids so the listener gets a snapshot that later additions in this run
            // don't change.
            ArrayList<Managed_document_id> copy = new ArrayList<>(getArrangedResult());
            return arrangeListener.arrangeResultChanged(new IdToDocumentAdapter(copy));
        }
        return false;
    }

    /**
     * Read-only list view that converts an id to a result on each get.
     */
    private class IdToDocumentAdapter extends AbstractList<E>
    {

        private final List<Managed_document_id> delegate;

        private IdToDocumentAdapter(List<Managed_document_id> delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public E get(int index)
        {
            return createObject(delegate.get(index));
        }

        @Override
        public int size()
        {
            return delegate.size();
        }
    } // IdToDocumentAdapter

    @Override
    public int size()
    {
        return getArrangedResult().size();
    }

    protected List<Managed_document_id> getArrangedResult()
    {
        // Reading the result arranges it on demand when auto-arrange is on; otherwise the list is
        // returned as it stands, possibly empty.
        if (!isArranged() && isAutoArrangeEnabled())
        {
            arrangeResult();
        }
        return this.list;
    }

    public boolean isArranged()
    {
        return this.arranged;
    }

    public boolean isRearranging()
    {
        return rearrange;
    }

    /*--------------------------------------------------------------------------------
    SQL queries
    --------------------------------------------------------------------------------*/
    protected String createSQLQuery()
    {
        try
        {
            Object[] collections = getFetchRequest().getEntityNames().toArray();
            // Selects every row of the database function; when entity names are present, the rows
            // are narrowed to one collection.
            String query = "SELECT Id, XmlData FROM BSW.P_Ima_Db_Filter()\n";

            int nEntities = collections.length;

            if (nEntities > 0)
            {
                // Only the first entity name is used, and its collection name comes from
                // store.emplace_collection.
                String name = (String) collections[0];
                // Quotes in the collection name are doubled, so a'b becomes a''b inside the
                // literal; the pattern matches ids that start with the name and a slash.
                query += "WHERE LOWER(Id) LIKE '" + escapeSqlLiteral(store.emplace_collection(name).getName()) + "/%' ";
            }
            return query;
        }
        catch (Managed_exception | XMLDBException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static String escapeSqlLiteral(String value)
    {
        // A null value passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    protected String getSQLQuery()
    {
        // Built on first use and then cached, so later changes to the request's entity names don't
        // alter the query.
        if (this.sqlQuery == null)
        {
            this.sqlQuery = createSQLQuery();
        }
        return this.sqlQuery;
    }

    protected ResourceSet fetch()
    {
        try
        {
            String query = getSQLQuery();
            // Store failures are rethrown wrapped in RuntimeException.
            return store.queryResourceSet(query);
        }
        catch (Managed_exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public E get(int index)
    {
        List<Managed_document_id> result = getArrangedResult();

        // Out-of-range indexes return null rather than throwing.
        if (index >= 0 && index < result.size())
        {
            Managed_document_id id = result.get(index);
            return createObject(id);
        }
        return null;
    }
    
    private E createObject(Managed_document_id doc)
    {
        try
        {
            Managed_fetch_request<E> fr = getFetchRequest();
            // The request's result type picks the conversion, tested in the order document, id,
            // string; when none applies, the entry is null, and any failure is rethrown unchecked.
            if (fr.isDocumentResultType())
            {
                return (E) createDocument(doc);
            }
            if (fr.isIdResultType())
            {
                return (E) doc;
            }
            if (fr.isStringResultType())
            {
                return (E) createContent(doc);
            }
            return null;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private Managed_document createDocument(Managed_document_id docId) throws Managed_exception
    {
        Managed_fetch_request<E> fetchRequest = getFetchRequest();
        Managed_context context = fetchRequest.getContext();
        // When caching is requested, the context loads the document; otherwise the context's
        // default persistent store loads it as the request's document result type.
        if (fetchRequest.shouldCacheResult())
        {
            return context.load(docId);
        }
        else
        {
            return context.getDefaultPersistentStore().load(fetchRequest.getDocumentResultType(), docId);
        }
    }

}
