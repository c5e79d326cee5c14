/*
 * Loads managed document ids from persistent stores into a data model, filtering them on the way.
 * readData walks one chained iterator over every store's ids. Each id passes, in order, an
 * optional query subset, full-text token patterns matched against a thinly loaded document, and
 * record predicates when some cannot be judged by the store; survivors collect in arrangingResult.
 * scheduleLoad batches reach prepareLoadData, which moves them into current_chunk, and loadData /
 * load_data_finished append them to arrangedResult and fire insert events on the model. The
 * selection handler stays locked while reading, and progress end fires however reading stops.
 */
package managed_data;

import core.Sorted_array_list;

import fad.collection.Count_aware_iterator;
import fad.collection.Iterators;
import fad.swingXt.Pattern_model;
import fad.swingXt.Standard_selection_model;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Predicate;

import fusion.lang.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.XMLDBException;

public class Managed_fetch_loader extends Data_model_loader{
	
	/**
	 * Shared by all loaders: supplies the stores for the requested entity names and the default
	 * store that retrieveSubSet queries.
	 */
	final protected static Managed_context managedDocumentContext = Managed_context.getDefaultContext();
	protected Managed_fetch_request fetch_request;
	/**
	 * A HashSet, so a store passed twice is iterated once.
	 */
	final protected Collection<Persistent_store> persistent_stores = new HashSet<Persistent_store>();
	
	/**
	 * Grows across chunks and is handed to the model as domain data on every load_data call.
	 */
	protected Sorted_array_list<Managed_document_id> arrangedResult;
	/**
	 * Ids accepted since the last hand-off; prepareLoadData drains it into current_chunk and
	 * load_data_finished loads what is left.
	 */
	protected List<Managed_document_id> arrangingResult = new ArrayList<Managed_document_id>(1024);
	private List<Managed_document_id> current_chunk = new ArrayList<Managed_document_id>(1024);
	/**
	 * Set from init(): true makes load_data append ids in arrival order, false inserts each
	 * through the comparator and allows preloading.
	 */
	final private boolean persistentStoreResultSetSorted;
	protected boolean loaded = false;
	private final int ITERATION_STEP = 0;
	/**
	 * Built on the first filter_fields call and reused after that, whatever field iterator later
	 * calls pass.
	 */
	private Set<Meta_data> fields;
	private Count_aware_iterator count_aware_iterator;
	final private int allocating_time = 0;
	private final int marshalling_time = 0;
	
	protected Managed_fetch_loader(){
		super();
		persistentStoreResultSetSorted = true;
		fetch_request = null;
	}
	
	public Managed_fetch_loader(Managed_fetch_request<Managed_document_id> fetch_request){
		this.fetch_request = fetch_request;
		persistent_stores.addAll(managedDocumentContext.getPersistentStores(fetch_request.getEntityNames()));
		// init runs inside the constructor, so a subclass override executes before that subclass's
		// own field initializers.
		persistentStoreResultSetSorted = init(); 
	}
	
	public Managed_fetch_loader(Managed_fetch_request<Managed_document_id> fetch_request, Persistent_store... persistent_stores){
		this.fetch_request = fetch_request;
		Collections.addAll(this.persistent_stores, persistent_stores);
		persistentStoreResultSetSorted = init();
	}

	protected boolean init() {
		return true;
	}
	
	public Collection<Persistent_store> getPersistent_stores() {
		return Collections.unmodifiableCollection(persistent_stores);
	}
	
	@Override
	public void start_loading(Data_model data_model) {
		super.start_loading(cast(data_model));
	}

	@Override
	protected void loadMetaData(Data_model data_model) {}
		
	/**
	 * An empty Optional means no restriction; it is returned when the default store is XMLDB and
	 * the request has no "query" property. The SQL branch keeps only non-fixture ids. Any other
	 * store type yields a present but empty set, which makes on_visit_id reject every id.
	 */
	protected Optional<Set<Managed_document_id>> retrieveSubSet(Managed_fetch_request<Managed_document_id> fetch_request) throws Managed_exception{
		Set<Managed_document_id> subSet = new HashSet<Managed_document_id>();
		Query_persistent_store managedDocumentStore = (Query_persistent_store) managedDocumentContext.getDefaultPersistentStore();
		try {
			if (managedDocumentStore instanceof XMLDB_persistent_store) {
				String query = Strings.nullToEmpty(fetch_request.getProperty("query"));
				if (query.isEmpty())
					return Optional.empty();
				ResourceIterator iterator = managedDocumentStore.queryResourceSet(query).getIterator();
				while (iterator.hasMoreResources()) {
					final Resource xml_resource = iterator.nextResource();
					Optional<Managed_document_id> id = XMLDB_persistent_store.xmldb_resource_to_id(xml_resource);
					if (id.isPresent())
						subSet.add(id.get());
				}
			} else if(managedDocumentStore instanceof SQLDB_persistent_store){
				SQLDB_persistent_store store = (SQLDB_persistent_store) managedDocumentStore;
				SQLDB_persistent_store.SQLDB_fetch_request_iterator iterator = store.iterator(fetch_request);
				while((iterator).hasNext()){
					final Managed_document_id id = iterator.next();
					if(!id.is_fixture())
					subSet.add(id);
				}
			}
		} catch (XMLDBException e) {
			// XMLDB failures surface as Managed_exception, which readData then wraps in
			// IOException.
			throw new Managed_exception(e);
		}
		return Optional.of(subSet);
	}

	/**
	 * Splits the filter text on single spaces and turns each token into a plain-text pattern
	 * through Pattern_model; "foo bar" gives two patterns, and a document must match both.
	 */
	private final List<Pattern> fulltext_patterns() {
		List<Pattern> patterns = new ArrayList<>();
		String fulltext_filter = Strings.nullToEmpty(fetch_request().getFilterPattern());
		if (!fulltext_filter.isEmpty())
			for (String token : fulltext_filter.split(" ")) {
				final Pattern_model pattern_model = new Pattern_model();
				pattern_model.setPlainText(token);
				Pattern pattern = pattern_model.getPattern();
				patterns.add(pattern);
			}
		return patterns;
	}
	
	protected Collection<Meta_data> fields_for_fulltext_filter(){
		return fetch_request().getFilterFields();
	}

	/**
	 * With no filter fields configured, every pattern fails, so a non-empty filter then rejects
	 * all documents.
	 */
	private boolean match(final Pattern pattern, Managed_document managed_document) {
		Collection<Meta_data> field_collection = fields_for_fulltext_filter();
		if (field_collection.size() > 0)
			return match_fields(managed_document, field_collection, pattern);
		return false;
	}
	
	
	/**
	 * A field qualifies only if it is indexable, is not named "Betreuer" in any case, and is
	 * either known metadata of the configuration or a relation that is unique-enabled or across.
	 */
	private final boolean isFieldAvailable(Managed_configuration configuration, Meta_data field) {
		if(!field.isIndexable())
			return false;
		final String field_name = field.getName();
		if ("Betreuer".equalsIgnoreCase(field_name))
			return false;
		final ManagedRelationDescription relationInfo = configuration.getRelationInfo(field_name);
		return configuration.getMetaData(field_name) != null
				|| (relationInfo != null && (relationInfo.isUniqueEnabled() || relationInfo.isAcross()));
	}

	
	private boolean match_fields(Managed_document managed_document,	Collection<? extends Meta_data> field_list,	final Pattern pattern) {
		// The matched-id set is fresh per pattern and document, so it only short-circuits within
		// this one call.
		return match_fields(managed_document, field_list, pattern, new HashSet<Managed_document_id>());
	}
	
	/**
	 * A List value maps each non-null element, cast to Managed_document, from its id to its
	 * toString text; any other value is encoded by the field's converter under the document's own
	 * id, and a null encoding adds nothing.
	 */
	private final Map<Managed_document_id,String> to_values(Managed_document managed_document, Meta_data meta_data, Object value){
		Map<Managed_document_id, String> values = new HashMap<>();
		if(List.class.isAssignableFrom(value.getClass())){
			for (Object child_object : (List<?>) value) {
				if(child_object == null)
					continue;
				Managed_document child = (Managed_document) child_object;
				final String text = Objects.toString(child);
				values.put(child.id(), text);
			}
		} else {
			final String text = meta_data.getConverter().encode(meta_data.getEncodeFormat(), value);
			if(text != null)
				values.put(managed_document.id(), text);
		}
		return values;
	}
	
	private boolean match_fields(Managed_document managed_document,
			Collection<? extends Meta_data> field_list,
			final Pattern pattern, final Set<Managed_document_id> matches) {
		// An id already recorded as matching returns true without re-reading fields.
		if (matches.contains(managed_document.id()))
			return true;
		Iterator<? extends Meta_data> it = filter_fields(field_list.iterator());
		Managed_configuration configuration = managed_document.configuration();
		while (it.hasNext()) {
			Meta_data meta_data = it.next();
			if (!isFieldAvailable(configuration, meta_data))
				continue;
			final ManagedRelationDescription relationInfo = configuration.getRelationInfo(meta_data.getName());
			// Relations with a foreign name are skipped, so their values never take part in the
			// full-text match.
			if(relationInfo != null && relationInfo.getForeignName() != null)
				continue;
			// An empty name falls back to the field path; a name containing '/' is read with
			// selectSingleNode rather than a plain get.
			String field_name = Strings.isEmpty(meta_data.getName()) ? meta_data.getPath() : meta_data.getName();
			final Object value;
			if (field_name.indexOf('/') == -1)
				value = managed_document.get(field_name, true);
			else
				value = managed_document.selectSingleNode(field_name);
			if (value != null) {
				final Map<Managed_document_id, String> text_map = to_values(managed_document, meta_data, value);
				for (Map.Entry<Managed_document_id,String> entry : text_map.entrySet()) {
					if(matches.contains(entry.getKey()))
						return true;
					// On the first hit both the matching value's id (a child, or the document
					// itself) and the document id are recorded and the search stops.
					if (pattern.matcher(entry.getValue()).find()) {
						matches.add(entry.getKey());
						matches.add(managed_document.id());
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Keeps fields usable in at least one requested entity; a field valid in two entities is
	 * stored once because fields is a set.
	 */
	@SuppressWarnings("unchecked")
	protected Iterator<? extends Meta_data> filter_fields(Iterator<? extends Meta_data> field_list){
		Meta_data meta_data;
		if (fields != null)
			return fields.iterator();
		fields = new HashSet<Meta_data>();
		final Set<Managed_configuration> entities = fetch_request().getEntities();
		while (field_list != null && field_list.hasNext()) {
			meta_data = field_list.next();
			for (Managed_configuration configuration : entities) {
				if(!isFieldAvailable(configuration, meta_data))
					continue;
				fields.add(meta_data);
			}
		}
		return fields.iterator();
	}
	
	/**
	 * AND over all patterns; an empty list accepts every document.
	 */
	private final boolean match(Managed_document managed_document, final List<Pattern> patterns) {
		if(patterns.size() == 0)
			return true;
		for (Pattern pattern : patterns) {
			if (!match(pattern, managed_document))
				return false;
		}
		return true;
	}


	protected Sorted_array_list<Managed_document_id> create_arranged_array(int size){
		Comparator<Managed_document_id> comparator = create_comparator();
		return new Sorted_array_list<Managed_document_id>(comparator);
	}
	
	protected void create_temp_arrays(int size){
		arrangingResult = new ArrayList<Managed_document_id>(size);
		current_chunk = new ArrayList<Managed_document_id>(size);
	}
	
	protected Managed_fetch_request<Managed_document_id> fetch_request(){
		return fetch_request;
	}

	/**
	 * Chains one iterator per store; the set's hash order decides which store is drained first.
	 */
	protected Count_aware_iterator<Managed_document_id> iterator() throws Managed_exception {
		Set<Iterator<Managed_document_id>> set = new HashSet<>();
		for (Persistent_store store : persistent_stores)
			set.add(store.iterator(fetch_request()));
		final Iterators.Iterator_adapter<Iterator<Managed_document_id>> base = 
				new Iterators.Iterator_adapter<Iterator<Managed_document_id>>(set.iterator());
		// position the adapter on the first store iterator
		if(base.hasNext())
			base.next();
		count_aware_iterator = new Count_aware_iterator<Managed_document_id>(){
			private int size = -1;
			// Sums each store iterator's count, which requires every store iterator to be a
			// Fetch_request_iterator_base, and caches the total after the first call.
			public int count(){
				if(size != -1)
					return size;
				size = 0;
				for (Iterator<Managed_document_id> store_iterator : set)
					size += ((Fetch_request_iterator_base) store_iterator).count();
				return size;
			}
			// Drains the current store iterator, then advances to the next; returns null once all
			// are exhausted.
			protected Managed_document_id computeNext() {
				Iterator<Managed_document_id> it;
				do {
					it = base.current();
					if(it.hasNext()){
						return it.next();
					}	
				} while(base.hasNext() && (it = base.next()) != null);
				return null;
			}};
		return count_aware_iterator;
	}
	
	protected boolean on_visit_document(Managed_document document){
		List<Pattern> patterns = fulltext_patterns();
		if(patterns.size() > 0 )
			return match(document, patterns);
		return true;
	}
	
	/**
	 * Full-text visiting is on only when the filter text is non-empty, so an empty filter accepts
	 * ids without loading any document.
	 */
	protected boolean on_visit_document_enabled(){
		return fulltext_patterns().size() != 0;
	}
	
	@SuppressWarnings("unchecked")
	protected <E extends Managed_document> E marshall_document(E document) throws Managed_exception {
		final Managed_document_id id = document.id();
		final Persistent_store store = id.persistent_store();
		document = store.load(id, document, Managed_document.StateType.THIN);
		return document;
	}
	
	static Map<Managed_document_id,Managed_document> cache = new HashMap<>();
	
	public boolean on_visit_id(final Managed_document_id document_id){
		try{
			if(!on_visit_document_enabled())
				return true;
			final Managed_configuration configuration = document_id.configuration();
			Managed_document document = cache.get(document_id);
			if (document == null) {
				// Without a configuration a plain Managed_document is built for the id.
				Managed_document new_document = configuration == null ? new Managed_document(document_id) : configuration.create(document_id);
				if(caching)
					cache.put(document_id, new_document);
				document = marshall_document(new_document);
			}
			return on_visit_document(document);
		}catch (Managed_exception ignore) {}
		return false;
	}
	
	/**
	 * Computed once per loader on the first visited id and reused for every later id.
	 */
	private Boolean has_dynamic_predicates;
	
	/**
	 * Checks run cheapest first: subset membership, full-text match, termination request,
	 * predicates; only then is the id queued and optionally preloaded.
	 */
	protected boolean on_visit_id(final Managed_document_id document_id, Optional<java.util.Set<Managed_document_id>> subset
																,boolean preload_required, Managed_fetch_request fetch_request, Data_model data_model){
		if(subset.isPresent() && !subset.get().contains(document_id))
			return false;
		final boolean result = on_visit_id(document_id);
		if(!result)
			return false;
		if(terminateImmediately())
			return false;	
		if(has_dynamic_predicates == null){
			Iterator<Predicate> iterator = Managed_data_model.flatenize(fetch_request.getPredicates()).iterator();
			while(iterator.hasNext()){
				Predicate predicate = iterator.next();
				if(predicate.getFieldName() == null)
					continue;
				Meta_data meta_data = data_model.getMetaData(predicate.getFieldName());
				// Per field-bearing predicate: missing metadata or a converter whose computed
				// value is not DB-compatible sets true and ends the scan; e.g. fields A
				// (compatible) then B (no metadata) give false, then true.
				has_dynamic_predicates = meta_data == null || !meta_data.getConverter().is_computed_value_compatible_to_db();
				if(has_dynamic_predicates)
					break;
			}
			if(has_dynamic_predicates == null)
				has_dynamic_predicates = false;
		}
		if(has_dynamic_predicates){
			try{
				Managed_data_model.ManagedRecord record = ((Managed_data_model) data_model).create_record(document_id);
				if(!fetch_request.getPredicate().apply(record))
					return false;
			}catch(Throwable e){
				return false;
			}
		}
		arrangingResult.add(document_id);
		if(preload_required){
			preload(document_id);
		}
		return true;
	}

	private final boolean caching = false;
	final private int compare_time = 0;
	
	@Override
	protected void readData(Data_model data_model) throws IOException {
		Standard_selection_model selection_model = data_model.selection_model();
		if(selection_model != null && selection_model.selection_handler() != null)
			selection_model.selection_handler().lock();
		try {
			Managed_fetch_request fetch_request = fetch_request();
			Optional<Set<Managed_document_id>> subset = retrieveSubSet(fetch_request);
			arrangingResult.clear();
			arrangedResult = create_arranged_array(4096);
			create_temp_arrays(4096);
			// Preloading applies only when store results are unsorted and the model sorts by this
			// descriptor.
			final boolean preload_required = 
					!persistentStoreResultSetSorted 
					&& data_model.isSortingEnabled(fetch_request.getSortDescriptor());
			Iterator<Managed_document_id> it = iterator();
			while(it.hasNext()) {
				Managed_document_id document_id = it.next();
				if(terminateImmediately())
					return;
				if(!on_visit_id(document_id, subset, preload_required, fetch_request, data_model))
					continue;
				scheduleLoad(data_model);
			}
			// A closing scheduleLoad call after the loop, with true passed instead of the
			// one-argument form used per id.
			scheduleLoad(data_model, true);
			loaded = true;
		} catch (Throwable e) {
			throw new IOException(e);
		} finally{
			if(selection_model != null && selection_model.selection_handler() != null)
				selection_model.selection_handler().unlock();
			fireProgressEnded();
		}
	}
	
	/**
	 * Loads the document and each referenced document, and reads every sort field value; any
	 * failure is ignored so the id is still kept.
	 */
	private void preload(Managed_document_id id){
		try {
			final Managed_document document = Managed_document.load(id);
			for (Managed_document_id reference_id : document.references()) {
				Managed_document.load(reference_id);
			}
			
			for (String sort_field : fetch_request.getSortDescriptor().getFieldNames()) {
				document.selectValue(sort_field);
			}
		}catch(Exception ignore){}
	}
	
	@Override
	protected void prepareLoadData(Data_model data_model) {
		if(arrangedResult.size() > 0)
			current_chunk.clear();
		current_chunk.addAll(arrangingResult);
		arrangingResult.clear();
	}
	
	@Override
	public boolean isLoaded() {
		return loaded;
	}
	
	@Override
	protected void load_data_finished(Data_model data_model){
		load_data(data_model, arrangingResult);
	}
	
	/**
	 * Sorted results append as one block and fire one ranged insert; with 10 existing ids and 5
	 * new ones, start is 10 and end max(14, 10) = 14, so rows 10..14. An empty list gives end
	 * max(9, 10) = 10 and fires nothing. Unsorted results insert one by one through the
	 * comparator, and each returned position fires a single-row insert.
	 */
	private void load_data(Data_model data_model, List<Managed_document_id> sub_list){
		int start0 = -1;
		int end0 = -1;
		int[] records_inserted = new int[1];
		int start; int end = arrangedResult.size();
		start = end;
		end = Math.max(arrangedResult.size() + sub_list.size() - 1, end);
		if (persistentStoreResultSetSorted) {
			start0 = start;
			end0 = end;
			arrangedResult.backed_array_list().addAll(sub_list);
		} else {
			records_inserted = new int[sub_list.size()];
			for (int i = 0; i < sub_list.size(); i++) {
				records_inserted[i] = arrangedResult.add(sub_list.get(i));
			}
		}
		((Managed_data_model) data_model).setDomainData(arrangedResult);
		if (start0 > -1 && end0 > -1) {
			if (!sub_list.isEmpty())
				((Managed_data_model) data_model).fireRecordsInserted(start0, end0);
		} else if (records_inserted.length == sub_list.size()) {
			for (int i = 0; i < sub_list.size(); i++) {
				((Managed_data_model) data_model).fireRecordsInserted(records_inserted[i],	records_inserted[i]);
			}
		}else
			((Managed_data_model) data_model).fireDataModelChanged();
	}
	
	@Override
	protected void loadData(Data_model data_model) {
		load_data(data_model, current_chunk);
	}

	/**
	 * With store sorting disabled the default Managed_sorting is used; otherwise sorting follows
	 * the request's sort descriptor.
	 */
	private Comparator<Managed_document_id> create_comparator() {
		final Managed_fetch_request fetch_request = fetch_request();
		if(!fetch_request.isStoreSortingEnabled())
			return new Managed_sorting<Managed_document_id>();
		return new Managed_sorting<Managed_document_id>(fetch_request.getSortDescriptor()){
			@Override
			public int compare(Managed_document_id o1, Managed_document_id o2) {
				return super.compare(o1, o2);
			}
		};
	}

}
