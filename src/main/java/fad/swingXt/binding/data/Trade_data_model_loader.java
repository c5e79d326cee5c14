/*
 * Fills a Trade_data_model with a sorted choice list: first a synthetic "Alle" document, then the
 * distinct values found by an XQuery built from the relation's configured path. readData adds the
 * "Alle" entry and collects the query results into a set. loadData, run when loading finishes,
 * sorts that set lexically, merges it into the Name-ordered insert list and inserts the list into
 * the model. The insert list and the set are fields, so they keep their contents between calls.
 */
package fad.swingXt.binding.data;

import core.Sorted_array_list;

import fad.collection.Sorting;
import fad.util.Assert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.StringJoiner;

import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_sorting;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

public class Trade_data_model_loader extends Data_model_loader {
    
    /**
     * collects the distinct documents returned by the query
     */
    private HashSet<Managed_document> arranging_set = new HashSet<>();
    /**
     * The sorted list handed to the model on each insert; it holds the "Alle" entry plus the
     * loaded documents.
     */
    private Sorted_array_list<Managed_document> insert_list;
    
    public Trade_data_model_loader() {
        // Entries are kept in ascending order of "Name".
        SortDescriptor sd = new SortDescriptor(SortDescriptor.ASCENDING, "Name");
        insert_list = new Sorted_array_list<>(new Managed_sorting<>(sd));
    }

    @Override
    protected void loadMetaData(Data_model dm) {
        // Declares a single field named "street"; the model's records ignore the field and return
        // "Name".
        dm.addField(new Meta_data("street"));
    }

    @Override
    protected void readData(Data_model list_data_model) {
        String collection = ((fad.swingXt.binding.data.Trade_data_model) list_data_model).relation();
        try {
            // The "Alle" entry is inserted before the query runs, so it reaches the model even if
            // the query fails.
            add_empty_entry(list_data_model);
            read(collection);
        } catch (Exception e) {
            Assert.debug(e);
        }
        // Runs even when the read failed, because the exception above is only logged.
        scheduleLoad(list_data_model, true);        
    }
    
    // special entry "Alle" standing for all values
    private void add_empty_entry(Data_model dm) throws Managed_exception {
        Managed_document mdoc = Managed_document.create("evvemex/ima/product/fonds/1.1/config.xml");
        mdoc.set("Name", "Alle");
        mdoc.store_async();
        // Added ahead of the query results, but its place in the list follows the Name sort.
        insert_list.add(mdoc);
        ((fad.swingXt.binding.data.Trade_data_model) dm).insert(insert_list);
    }
    
    private void read(String relation) throws Managed_exception, XMLDBException {
        String path = null;
        Meta_data meta = Managed_configuration.forName("Fonds").getMetaData(relation);
        path = meta.getPath();

        // Drops the first two path segments: a path "a/b/c/d" becomes "c/d", which is appended to
        // the fixed collection prefix; a leading "/" counts as an empty first segment.
        String[] topath = path.split("/");
        StringJoiner joined_result = new StringJoiner("/");
        for(int i=2;i<topath.length;i++) { joined_result.add(topath[i]); }
        String query  = "for $r in distinct-values(collection('ima/Product')/fonds/Product/" + joined_result.toString() + ") return $r";

        Managed_context provider = Managed_context.getDefaultContext();
        ResourceSet res = provider.getFirstQueryService().queryResourceSet(query);

        // read all resources into the arranging set
        ResourceIterator itr = res.getIterator();

        while (itr.hasMoreResources()) {

            Resource r = itr.nextResource();
            // Each result's content is parsed as a document; equal documents collapse into one
            // entry in the HashSet.
            Managed_document mdoc = Managed_document.load((String) r.getContent());

            arranging_set.add(mdoc);
        }
    }
    
    /**
     * Flag if all data was loaded
     */
    private boolean is_loaded = false;
    
    @Override
    public boolean isLoaded() {
        return this.is_loaded;
    }
    
    /**
     * Marks the loader as loaded before inserting, so isLoaded is already true while the model
     * receives the entries.
     */
    @Override
    protected void load_data_finished(Data_model data_model) {
        this.is_loaded = true;
        loadData(data_model);
    }
    
    @Override
    protected void loadData(Data_model dm) {
        fad.swingXt.binding.data.Trade_data_model list_data_model = (fad.swingXt.binding.data.Trade_data_model) dm;
        // Orders the collected documents lexically first; insert_list then places them by Name as
        // they are added.
        Sorted_array_list<Managed_document> allArray_list = new Sorted_array_list<Managed_document>(Sorting.LEXICAL_COMPARATOR);
        allArray_list.addAll(this.arranging_set);
        Collection<Managed_document> coll = new ArrayList<>();
        coll.addAll(allArray_list.backed_array_list());
        insert_list.addAll(coll);
        list_data_model.insert(insert_list);        
    }
    
}
