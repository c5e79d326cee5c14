/*
 * Keeps a sorted list of document ids as a table model of rows. Each row loads its document from
 * the default managed context only when a value is read. When a fetch request is given, its loader
 * fills the list, and the list's entity fields are copied into this model. Changing the sort or
 * the filter rebuilds the loader and reloads. A weakly held handler listens on two event buses.
 * For deletions and removed entity types it edits the list directly. For stores and value changes
 * it first records each row's current index in an id-to-index map, then uses that index to remove
 * and re-insert the row.
 */
package managed_data;

import core.Event_bus;
import core.Sorted_array_list;

import fad.lang.Types;
import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.Data_model_base;
import fad.swingXt.binding.data.Data_model_loader;
import fad.swingXt.binding.data.ID;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.SortDescriptor;
import fad.util.Assert;
import fad.util.SystemUtil;

import fusion.lang.Objects;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import galteza.text.Strings;

import org.apache.commons.jxpath.JXPathNotFoundException;

/**
 * Ein {@link Data_model} für Gruppen und Sammlungen in der Persistenzschicht.
 *
 */
public class Managed_data_model extends Data_model_base {
	/**
	 * Cache homogener Records/Documents
	 */
	protected Sorted_array_list<Managed_document_id> data = new Sorted_array_list<>(
			new Managed_sorting<Managed_document_id>());
	
	/**
	 * Die Fetch Specifikation des Sammlungsdokuments
	 */
	protected final Managed_fetch_request<Managed_document_id> fetch_request;

	/**
	 * One handler object is registered on both buses; it reaches this model only through a
	 * WeakReference, so being registered does not by itself keep the model reachable.
	 */
	private final Local_event_handler event_handler = new Local_event_handler(this);
	
	private final Event_bus<Persistent_store_event_listener> persistent_store_event_bus;
	
	private final Event_bus<Managed_document_event_handler> managed_document_event_bus;

	
	/**
	 * Field initializers run before this body, so the comparator-backed list already exists when
	 * the ids are added in sorted order; with no fetch request, the sort and filter methods return
	 * at once.
	 */
	public Managed_data_model(final Collection<Managed_document_id> data) {
		persistent_store_event_bus 	  = Persistent_store_event_listener.EMPTY_EVENT_BUS;
		managed_document_event_bus = Managed_document_event_handler.EMPTY_EVENT_BUS;
		this.data.addAll(data);
		fetch_request = null;
	}

	public Managed_data_model(final Collection<Managed_document_id> data, final String id) {
		super(id);
		persistent_store_event_bus 	  = Persistent_store_event_listener.EMPTY_EVENT_BUS;
		managed_document_event_bus = Managed_document_event_handler.EMPTY_EVENT_BUS;
		this.data.addAll(data);
		fetch_request = null;
	}
	

	/**
	 * Only a Managed_fetch_loader makes loader() copy fields and register listeners; other loaders
	 * are just installed.
	 */
	public Managed_data_model(Data_model_loader loader, String id) {
		super(id);
		persistent_store_event_bus 	  = Persistent_store_event_listener.EMPTY_EVENT_BUS;
		managed_document_event_bus = Managed_document_event_handler.EMPTY_EVENT_BUS;
		this.fetch_request = null;
		loader(loader);
	}
	
	public Managed_data_model(final Data_model_loader loader) {
		persistent_store_event_bus 	  = Persistent_store_event_listener.EMPTY_EVENT_BUS;
		managed_document_event_bus = Managed_document_event_handler.EMPTY_EVENT_BUS;
		this.fetch_request = null;
		loader(loader);
	}

	public Managed_data_model(final Data_model_loader loader, 
							  final Event_bus<Persistent_store_event_listener> persistent_store_event_bus, 
							  final Event_bus<Managed_document_event_handler> managed_document_event_bus) {
		this.persistent_store_event_bus = persistent_store_event_bus;
		this.managed_document_event_bus = managed_document_event_bus;
		this.fetch_request = null;
		loader(loader);
	}

	/**
	 * The fetch request must be assigned before create_loader(), which wraps it; loader() then
	 * copies the entities' fields and registers the handler on the given buses.
	 */
	public Managed_data_model(final Managed_fetch_request<Managed_document_id> fetch_request, 
							  final Event_bus<Persistent_store_event_listener> persistent_store_event_bus, 
							  final Event_bus<Managed_document_event_handler> managed_document_event_bus) {
		this.persistent_store_event_bus = persistent_store_event_bus;
		this.managed_document_event_bus = managed_document_event_bus;
		this.fetch_request = fetch_request;
		Data_model_loader data_loader = create_loader();
		loader(data_loader);
	}
	public Managed_data_model(final Managed_fetch_request<Managed_document_id> fetch_request, 
			  final Event_bus<Persistent_store_event_listener> persistent_store_event_bus, 
			  final Event_bus<Managed_document_event_handler> managed_document_event_bus, final String id) {
		super(id);
		this.persistent_store_event_bus = persistent_store_event_bus;
		this.managed_document_event_bus = managed_document_event_bus;
		this.fetch_request = fetch_request;
		Data_model_loader data_loader = create_loader();
		loader(data_loader);
	}
	
	/**
	 * Create the loader for the current fetch request
	 * @return fetch loader
	 */
	@Override
	public Data_model_loader create_loader() {
			// Each call builds a fresh loader over the same request; sort_descriptor and
			// setFilterPattern install one to reload after changing that request.
			return new Managed_fetch_loader(fetch_request);
	}
	
	@Override
	public Record getRecord(final ID id) {
		// The id is converted and found by binary search in the sorted list; an invalid id
		// surfaces as an unchecked RuntimeException.
		try {
			return data != null? getRecord(data.index_of(Managed_document_id.get(id))) : null;
		} catch (Invalid_document_id_error e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The first entity that defines a field name wins, because any later field whose name is
	 * already known at position 0 is skipped. For example, if two entities both define "name",
	 * only the first entity's copy is added.
	 */
	private final void initializeFields(Managed_fetch_loader managed_fetch_loader) {
		for(Managed_configuration entity : managed_fetch_loader.fetch_request().getEntities()) {
			for(Meta_data pair : entity.getMetaDataList()) {
				try {
					Meta_data field = pair.clone();
					// Only the clone loses its path, so the model's fields are read by name, while
					// the entity's own metadata keeps the path used by isSortingEnabled.
					field.setPath(null);
					
					if(getMetaData(field.getName(), 0) != null) {
						continue;
					}
					
					addField(field);
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException(e);
				}
			}
			
			for(Meta_data field : entity.getRelationInfosAsMetaData()) {						
				if(getMetaData(field.getName(), 0) != null) continue;
				addField(field);
			}
		}
	}
	
	@Override
	public Data_model_loader loader(Data_model_loader new_loader) {
		// The base loader is installed first. Fields and listeners are set up on every call with a
		// fetch loader, including each reload from sort_descriptor and setFilterPattern.
		super.loader(new_loader);
		
		if (new_loader instanceof Managed_fetch_loader) {
			Managed_fetch_loader managed_fetch_loader = (Managed_fetch_loader) new_loader; 
			initializeFields(managed_fetch_loader);
			initialize_listeners();
		}
		
		return new_loader;
	}
	
	private void initialize_listeners() {
		managed_document_event_bus.register(event_handler());
		persistent_store_event_bus.register(event_handler());
	}

	private Local_event_handler event_handler() {
		return event_handler;
	}

	@Override
	public boolean hasFilterSupport() { 
		// Filtering relies on the fetch request, so only a fetch loader supports it.
		Data_model_loader loader = current_loader();
		return loader instanceof Managed_fetch_loader;
	}
	
	@Override
	public boolean isSortingEnabled(final SortDescriptor descriptor) {
		// Returns true only if at least one entity maps the field to a path, and none of the
		// entities that map it has a converter that rejects database comparison. For example,
		// suppose entity A maps the field with a compatible converter and entity B lacks the
		// field: the result is true. If B maps it with an incompatible converter, the result is
		// false. A null descriptor yields false.
		final Optional<Managed_fetch_request<Managed_document_id>> request_optional = fetch_request();
		if(!request_optional.isPresent()) {
			return false;
		}

		boolean path_is_present = false;
		
		if(fetch_request().isPresent() && descriptor != null) {
			
			final String field_name = descriptor.getFieldName();
			final Managed_fetch_request<Managed_document_id> managed_fetch_request = request_optional.get();
			
			for(final Managed_configuration configuration : managed_fetch_request.getEntities()) {
				final Meta_data metaData = configuration.getMetaData(field_name);
				
				if(metaData != null && metaData.getPath() != null) {
					path_is_present = true;					
				} else {
					continue;
				}
				
				if(!metaData.getConverter().is_computed_value_compatible_to_db()) {
					return false;
				}
			}
		}
		
		return path_is_present;
	}
	
	public class ManagedRecord
	extends Data_model_base.AbstractRecord
	{
		public ManagedRecord(final int row_index) {
			super(row_index);
		}

		/**
		 * Loads the document eagerly and hands it to the base record; matches_predicate uses this
		 * for ids that are not yet in the list.
		 */
		public ManagedRecord(final Managed_document_id id) throws Managed_exception {
			super(load(id));
		}
		
		@Override
		public Object getData() {
			try {
				final int index = getIndex();
				// The row index may be stale after rows were removed, so an out-of-range index
				// yields null instead of throwing.
				if (index < 0 || index >= data.size()) {
					return null;
				}
				final Managed_document_id id = data.get(getIndex());
				return load(id);
			} catch (Managed_exception e) {
				Assert.debug(e);
				return null;
			}
		}

		@Override
		public ID getId() {
			final int index = getIndex();
			if (index >= 0 && index < data.size()) {
				return data.get(index);
			}
			return null;
		}		
		
		@Override
		public Meta_data getMetaData(final String fieldName) {
			// Looks in three places in turn: the model's own fields, then the document's
			// configuration, then a relation without foreign constraints. For such a relation it
			// builds decoded metadata renamed to the requested field.
			Meta_data meta_data = super.getMetaData(fieldName);
			if (meta_data == null) {
				Managed_document managed_document = (Managed_document) Objects.cast(getDomainObject());
				meta_data = managed_document.configuration().getMetaData(fieldName);
				
				ManagedRelationDescription info = null;
				if(meta_data == null 
						&& (info = managed_document.configuration().getRelationInfo(fieldName)) != null
						&& !info.hasForeignConstraints()) {
					meta_data = Types.decodeMetaData("idadocument");
					meta_data.setName(fieldName);
				}
			}
			
			return meta_data;
		}
		
		@Override
		public Object getValue(final Meta_data metaData) {
			// A null argument is reported through Assert, and the method then returns null.
			if (metaData == null){
				Assert.notNull(metaData, "metaData object is null");
				return null;
			}
			Object value = null;
			final Managed_document managed_document = (Managed_document) Objects.cast(getDomainObject());
			if (managed_document != null && managed_document.has_persistent_store()) {
				// The model's field copies carry no path (see initializeFields), so they are
				// selected by their name.
				final String path = !fusion.lang.Strings.isEmpty(metaData.getPath())? 
						 metaData.getPath() : metaData.getName();
				try {
					// Transformation is switched off for the read and switched back on in finally,
					// even when the select fails. A transient document is turned THIN first. A
					// missing XPath is logged, other errors go to Assert.debug, and in both cases
					// the value stays null.
					managed_document.transform_enabled(false, false);
					if(managed_document.isTransient()) {
						managed_document.turn_into(Managed_document.StateType.THIN);
					}
					value = managed_document.selectValue(path);
				} catch(JXPathNotFoundException e) {
					SystemUtil.logger.warning(String.format("XPath %s not found evaluating %s", path, managed_document.getId()));
				} catch (Exception e) {
		            Assert.debug(e);
		        } finally {
					managed_document.transform_enabled(true, false);
				}
			}
			return value; 
		}
				
		@Override
		public void setValue(final String fieldName, final Object value) {
			// Rows are read-only through this model.
			throw new UnsupportedOperationException();
		}
	}
	
	

	/**
	 * Rejected ids are not added. An accepted id goes to its sorted position, and listeners are
	 * told about that single row.
	 */
	public boolean add(Managed_document_id document_id) {
		if(!matches_predicate(document_id)) {
			return false;
		}

		final int index = data.add(document_id);
		fireRecordsInserted(index, index);
		return true;
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	/**
	 * Unlike add, this removes by position and fires no event, so the caller must notify
	 * listeners.
	 */
	public boolean remove(int index) {
		return data.remove(index);
	}
	
	/**
	 * The new list's own comparator then drives every binary lookup in indexOf and getRecord.
	 */
	protected void setDomainData(Sorted_array_list<Managed_document_id> data) {
		this.data = data;
	}

	@Override
	public int getRecordCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Record createRecord(final int row_index) {
			return new ManagedRecord(row_index);
	}

	public ManagedRecord create_record(final Managed_document_id id) throws Managed_exception {
		return new ManagedRecord(id);
	}

	/**
	 * Records load their documents through ctx, so no backing domain object is exposed.
	 */
	@Override
	public Object getDomainData() {
		return null;
	}
 
	private final Managed_context ctx = Managed_context.getDefaultContext();
	private final Persistent_store ps = ctx.getDefaultPersistentStore();
	
	/**
	 * The filter pattern is kept here even when there is no fetch request to apply it to.
	 */
	private String pattern;

	/**
	 * Lade ein Domänendokument
	 * @param id - eine Kennung
	 * @return das geladene Dokument oder <code>null</code>
	 */
	private Managed_document load(final Managed_document_id id) throws Managed_exception {
		return ctx.load(id);
	}

	@Override
	public void sort_descriptor(final SortDescriptor candidate) {
		// Without a fetch request, sorting is ignored.
		final Optional<Managed_fetch_request<Managed_document_id>> opt = fetch_request();
		
		if (!opt.isPresent()) {
			return;
		}

		// The document id is always appended as the last sort field
		Set<String> field_names = new LinkedHashSet<>();
		// LinkedHashSet keeps the caller's field order and drops a duplicate "id". For example,
		// [date] becomes [date, id], [date, id] stays unchanged, and a null candidate gives [id]
		// with direction 1.
		if(candidate != null) {
			field_names.addAll(candidate.getFieldNames());
		}
		field_names.add("id");
		SortDescriptor in_group_order_descriptor = new SortDescriptor(
				candidate==null?1:candidate.getDirection(), 
				field_names
		);
		
		// The base class receives the descriptor even when the request already holds an equal one
		// and no reload follows.
		super.sort_descriptor(in_group_order_descriptor);

		SortDescriptor sort_descriptor = in_group_order_descriptor;

		if (sort_descriptor.equals(fetch_request().get().getSortDescriptor())) {
			return;
		}

		// The request is updated before the new loader is created, so the reload uses the new
		// order.
		fetch_request().get().setSortDescriptor(sort_descriptor);
		final boolean was_loading = current_loader().is_loading();
		if (was_loading) {
			current_loader().stop_loading();
		}
		
		// The loading state is taken before stop_loading. A new loader is created and started only
		// when the previous one was loading or had loaded, so a model that was never loaded stays
		// unloaded.
		if (was_loading || current_loader().isLoaded()) {
			Data_model_loader loader = loader(create_loader());
			loader.start_loading(this);	
		}
		
	}

	@Override
	public String getFilterPattern() {
		return this.pattern;
	}
	
	@Override
	public void setFilterPattern(final String pattern) {
		this.pattern = pattern;
		
		Optional<Managed_fetch_request<Managed_document_id>> fr = fetch_request();
		
		if (!fr.isPresent()) {
			return;
		}
		
		// Null and the empty string count as the same pattern, so switching between them triggers
		// no reload.
		if(Strings.nullToEmpty(fetch_request().get().getFilterPattern()).equals(Strings.nullToEmpty(pattern))) {
			return;
		}
		// Unlike sort_descriptor, this always reloads, even if the model was never loaded. The
		// pattern and the model's fields are set on the request before the new loader starts.
		current_loader().stop_loading();
		loader(create_loader());
		fetch_request().get().setFilterPattern(pattern);
		fetch_request().get().setFilterFields(this.getMetaDataList());
		current_loader().start_loading(this);
		
		
	}
	
	public Optional<Managed_fetch_request<Managed_document_id>> fetch_request() {
		return Optional.ofNullable(fetch_request);
	}

	
	/**
	 * Returns the binary-search position, or -1 when id or data is null. On a miss the lookup is
	 * tried a second time. If that also misses, a diagnostic is logged and -1 is returned, even
	 * when the linear scan in the diagnostic finds the id.
	 */
	public int indexOf(Managed_document_id id) {
		if (data == null || id == null) {
			return -1;
		}

		final int binary_index = data.index_of(id);
		if (binary_index >= 0) {
			return binary_index;
		}

		// Retry the lookup once before reporting a miss.
		final int retry_index = data.index_of(id);
		if (retry_index >= 0) {
			SystemUtil.logger.warning(String.format(
					"Managed_data_model.indexOf recovered after resort: id=%s idx=%d",
					id.absolute_id(), retry_index));
			return retry_index;
		}

		final java.util.List<Managed_document_id> snapshot = data.backed_array_list();
		// The backing list's monitor is held while its size and entries are read for the log line.
		synchronized (snapshot) {
			final int size = snapshot.size();
			final String first = size > 0 ? snapshot.get(0).absolute_id() : "<empty>";
			final String last = size > 0 ? snapshot.get(size - 1).absolute_id() : "<empty>";

			int linear_index = -1;
			for (int i = 0; i < size; i++) {
				if (id.equals(snapshot.get(i))) {
					linear_index = i;
					break;
				}
			}

			final StringBuilder head_ids = new StringBuilder();
			// At most five leading ids are sampled; an empty list is logged as "<empty>" for first
			// and last.
			final int head_count = Math.min(size, 5);
			for (int i = 0; i < head_count; i++) {
				if (i > 0) {
					head_ids.append(", ");
				}
				head_ids.append(snapshot.get(i).absolute_id());
			}

			String comparator_diag = "<n/a>";
			if (linear_index >= 0) {
				comparator_diag = comparator_diagnostics(id, snapshot, linear_index);
			}

			SystemUtil.logger.warning(String.format(
					"Managed_data_model.indexOf miss: id=%s size=%d first=%s last=%s bin_idx=%d linear_idx=%d head_sample=[%s] comparator=%s",
					id.absolute_id(),
					size,
					first,
					last,
					binary_index,
					linear_index,
					head_ids,
					comparator_diag));
		}

		return -1;
	}

	/**
	 * Compares the target with itself, with the element found by the linear scan, and with that
	 * element's neighbours. A missing neighbour or a throwing comparator gives null. A consistent
	 * comparator gives self=0 and at=0. In a list sorted by that comparator, left is not below 0
	 * and right is not above 0. Any Throwable is turned into an error string, so logging cannot
	 * fail.
	 */
	private String comparator_diagnostics(
			Managed_document_id target,
			java.util.List<Managed_document_id> snapshot,
			int linear_index) {
		try {
			final Comparator<Managed_document_id> comparator = data.comparator();
			final Managed_document_id at_index = snapshot.get(linear_index);
			final Integer self_cmp = safe_compare(comparator, target, target);
			final Integer target_vs_at = safe_compare(comparator, target, at_index);
			final Integer prev_vs_target = linear_index > 0
					? safe_compare(comparator, target, snapshot.get(linear_index - 1))
					: null;
			final Integer next_vs_target = linear_index + 1 < snapshot.size()
					? safe_compare(comparator, target, snapshot.get(linear_index + 1))
					: null;

			return String.format(
					"{self=%s,at=%s,left=%s,right=%s,at_id=%s}",
					String.valueOf(self_cmp),
					String.valueOf(target_vs_at),
					String.valueOf(prev_vs_target),
					String.valueOf(next_vs_target),
					at_index.absolute_id());
		} catch (Throwable t) {
			return "{error=" + t.getClass().getSimpleName() + ":" + t.getMessage() + "}";
		}
	}

	private Integer safe_compare(
			Comparator<Managed_document_id> comparator,
			Managed_document_id left,
			Managed_document_id right) {
		try {
			return comparator.compare(left, right);
		} catch (Throwable t) {
			SystemUtil.logger.warning(String.format(
					"Managed_data_model.indexOf comparator threw: left=%s right=%s error=%s",
					left == null ? "<null>" : left.absolute_id(),
					right == null ? "<null>" : right.absolute_id(),
					t.toString()));
			return null;
		}
	}
	

	/**
	 * A non-empty explicit id wins. Otherwise the fetch request's hash code is used as text, and
	 * with neither, the base id is returned as is.
	 */
	@Override
	public String getId() {
		if(super.getId() != null && !super.getId().equals("")) {
			return super.getId();
		}
		
		return fetch_request()
			    .map(r -> String.valueOf(r.hashCode()))
			    .orElseGet(super::getId);
	}

	/**
	 * Requires a Managed_fetch_loader as the current loader and a present fetch request; otherwise
	 * the cast or Optional.get throws. The document is loaded first, and a load failure is
	 * reported through Assert and counts as no match. The loader's visit check runs before the
	 * request's predicates.
	 */
	private boolean matches_predicate(final Managed_document_id document_id) {
		try {
			ManagedRecord record = new ManagedRecord(document_id);
			
			Managed_fetch_loader loader = (Managed_fetch_loader) current_loader();
			if (!loader.on_visit_id(document_id)) {
				return false;
			}
			
			Managed_fetch_request<Managed_document_id> request = fetch_request().get();

			if(request.hasPredicates()) {
				if(!record.matches(request.getPredicate())) {
					return false;
				}
			}

			return true;
		} catch (Managed_exception e) {
			Assert.assertErrorLoading(document_id);
			return false;
		}
	}
	
	/**
	 * Works depth-first and adds each compound's children before the compound itself, so compounds
	 * stay in the result. For example, [A, C(B1, B2)] gives [A, B1, B2, C].
	 */
	public static Collection<Predicate> flatenize(final Collection<Predicate> predicates) {
		return flatenize(predicates, new ArrayList<Predicate>());
	}
	
	public static Collection<Predicate> flatenize(final Collection<Predicate> predicates, List<Predicate> result) {
		for (Predicate predicate : predicates) {
			if (predicate instanceof CompoundPredicate) {
				flatenize(((CompoundPredicate) predicate).getPredicates(), result);
			}
			result.add(predicate);
		}
		return result;
	}

	/**
	 * Two distinct models are the same only if both have fetch requests and those requests are
	 * equal; a model without a request equals only itself.
	 */
	@Override
	public boolean is_same(Data_model other) {
		if (this == other) {
			return true;
		}
		boolean is_same = false;
		if (other instanceof Managed_data_model) {
			Managed_data_model other_managed = (Managed_data_model) other;
			if(fetch_request().isPresent()) {
				is_same = fetch_request().get().equals(other_managed.fetch_request);
			} else {
				if(fetch_request != null) {
					is_same = fetch_request.equals(other_managed.fetch_request);
				}
			}
		}
		return is_same;
	}

	/**
	 * Guards reorder and every write to the two id-to-index maps.
	 */
	private final Object REORDER_LOCK = new Object();
	/**
	 * Does nothing and returns false while loading. Otherwise the row is removed at its captured
	 * index and re-inserted at its sorted position, with a delete event and then an insert event.
	 * It returns false only when the id matched neither before nor now. For example, suppose index
	 * 3 was captured and the document still matches: row 3 is deleted and the id is inserted
	 * wherever the comparator now places it. The captured entry is always removed in finally, so
	 * each index is used at most once.
	 */
	protected boolean reorder(final Managed_document_id document_id, Map<Managed_document_id, Integer> indices_index) {
		synchronized (REORDER_LOCK) {
			try {
				final boolean data_model_should_be_reordered = current_loader().is_loading() 
						? true : false;
				if(data_model_should_be_reordered) {
					return false;
				}
				
				// The index is taken from the map captured for this kind of change.
				final Integer old_index = indices_index.get(document_id);
				
				// A missing map entry means the id was not in the list when the change began.
				boolean had_match = old_index == null? -1 >= 0 : old_index >= 0;
				
				final boolean has_match = matches_predicate(document_id);
				if(!had_match && !has_match) {
					return false;
				}
				if(had_match) {
					data.remove(old_index.intValue());
					fireRecordsDeleted(old_index, old_index);
				}
				if(has_match) {
					int new_index = data.add(document_id);
					fireRecordsInserted(new_index, new_index);
					return true;
				}
				
				return true;
			} finally {
				indices_index.remove(document_id);
			}
		}
	}

	/**
	 * Filled by on_document_should_store and read by on_document_stored; the update map is filled
	 * before value changes and read by on_document_changed.
	 */
	private final Map<Managed_document_id, Integer> id_to_index_on_store = new HashMap<>();
	private final Map<Managed_document_id, Integer> id_to_index_on_update = new HashMap<>();
	
	/**
	 * Every callback first dereferences the weak model and returns if it has been collected.
	 */
	private static final class Local_event_handler 
	implements Managed_document_event_handler, Persistent_store_event_listener {
		private final WeakReference<Managed_data_model>  model;
		
		Local_event_handler(Managed_data_model model) {
			this.model = new WeakReference<>(model);
		}

		@Override
		public void on_documents_should_deleted(Collection<Managed_document_id> instance_ids) {
			Managed_data_model managed_data_model = model.get();
			if (managed_data_model == null) {
				return;
			}

			// The indices are removed in descending order so that each removal leaves the lower
			// indices unchanged. For {2, 5}, row 5 goes first, then row 2. One removed row fires a
			// row deletion; several fire a full model change.
			TreeSet<Integer> removed_indices = new TreeSet<>();
			for (Managed_document_id managed_document_id : instance_ids) {
				int prev_index = managed_data_model.indexOf(managed_document_id);
				if (prev_index >= 0) {
					removed_indices.add(prev_index);
				}
			}

			for (Integer index : removed_indices.descendingSet()) {
				managed_data_model.data.remove(index.intValue());
			}

			if (!removed_indices.isEmpty()) {
				managed_data_model.clearRecordCache();
				if (removed_indices.size() == 1) {
					int idx = removed_indices.first();
					managed_data_model.fireRecordsDeleted(idx, idx);
				} else {
					managed_data_model.fireDataModelChanged();
				}
			}
		}

		/**
		 * Removal is already done in on_documents_should_deleted.
		 */
		public void on_documents_deleted(Collection<Managed_document_id> instance_ids) {
		}

		@Override
		public void documentTypesRemoved(Collection<String> answer) {
			// If any removed type belongs to the request, every row is dropped. The count is taken
			// before clearing, so 4 rows fire fireRecordsDeleted(0, 3). The break ensures this
			// happens only once.
			if(model.get() == null) {
				return;
			}
			
			Optional<Managed_fetch_request<Managed_document_id>> fetch_request = 
					model.get().fetch_request();
			
			if(!fetch_request.isPresent()) {
				return;
			}
			
			int current_count = model.get().getRecordCount();
			
			for (String entity_id : answer) {
				if (fetch_request.get().containsEntity(entity_id)) {
					model.get().data.clear();
					model.get().clearRecordCache();
					if (current_count > 0) {
						model.get().fireRecordsDeleted(0, current_count - 1);
					}
					break;
				}
			}
		}

		@Override
		public void on_document_should_store(final Managed_document_id instance_id, 
													 final boolean has_document_state_changed) {
			// Captures the index only after a completed load and only for entities in the request;
			// an id absent from the list records nothing.
			Managed_data_model managed_data_model = model.get();
			if (managed_data_model != null) {
				final Data_model_loader data_model_loader = managed_data_model.current_loader();
				if(!data_model_loader.isLoaded()) {
					return;
				} else if(managed_data_model.fetch_request
							.getEntities().contains(instance_id.configuration())) {
					final int index = managed_data_model.indexOf(instance_id);
					if(index >= 0) {
						synchronized(managed_data_model.REORDER_LOCK) {
							managed_data_model.id_to_index_on_store.put(instance_id, index);
						}
					}
				}
			}
		}
		
		@Override
		public void on_document_stored(final Managed_document_id instance_id, 
				   					   final File_line resource, final boolean has_document_state_changed) {
			// Reorders only after a completed load, for entities in the request, and only when the
			// document state changed. Failures are passed to Assert.debug.
			if(model.get() == null) {
				return;
			}
			
			try {
				if(!model.get().current_loader().isLoaded()) {
					return;
				}
				
				final String entity_id = instance_id.configuration().entity_base_name();
				Optional<Managed_fetch_request<Managed_document_id>> fetch_request = model.get().fetch_request();
				if(!fetch_request.isPresent()) {
					return;
				}
				if(!fetch_request.get().containsEntity(entity_id)) {
					return;
				}
				
				if(has_document_state_changed) {
					model.get().reorder(instance_id, 
										model.get().id_to_index_on_store);
					return;
				}
			} catch(Exception e) {
				Assert.debug(e);
			}
		}
		
		
		/**
		 * Inspects the model's own request rather than the argument. It flattens compound
		 * predicates and looks for the field name "Gelesen".
		 */
		private boolean has_read_predicate(Managed_fetch_request<Managed_document_id> candidate) {
			Optional<Managed_fetch_request<Managed_document_id>> request_opt = model.get().fetch_request();
			Managed_fetch_request<Managed_document_id> request = request_opt.get();
			
			for (Predicate candidate_predicate : Managed_data_model.flatenize(request.getPredicates())) {
				if("Gelesen".equals(candidate_predicate.getFieldName())) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Returns true, which makes the caller ignore the change, when the model is gone, has no
		 * request, or the document's entity is outside it, or when the request has the predicate
		 * found above.
		 */
		private boolean x(Managed_document document) {
			if(model.get() == null) {
				return true;
			}
			
			if(!model.get().fetch_request().isPresent()) {
				return true;
			}
			
			final String entity_id = document.configuration().entity_base_name();
			if(!model.get().fetch_request().get().containsEntity(entity_id)) {
				return true;
			}
			return has_read_predicate(model.get().fetch_request().get());
		}

		@Override
		public void on_document_should_change(Managed_document managed_document, EventType type) {
			if(x(managed_document)) {
				return;
			}
			// The model itself filters the event type, keeping only value changes.
			model.get().on_document_should_change(managed_document,type);			
		}

		@Override
		public void on_document_changed(Managed_document managed_document, EventType type) {
			// Only value submissions and modifications are passed on; all other types are ignored.
			switch(type) {
			case SUBMIT_VALUE:
			case VALUE_MODIFIED:
				if(x(managed_document)) {
					return;
				}
				model.get().on_document_changed(managed_document, type);
				break;
			default:
				break;
			}
		}

		@Override
		public void on_documents_changed(List<Managed_document> managed_document, EventType type) {
			final Managed_data_model managed_data_model = model.get();
			if (managed_data_model == null) {
				return;
			}
			switch(type) {
			case SUBMIT_VALUE:
			case VALUE_MODIFIED:
				// Unlike the single-document callback, this passes the batch on without the entity
				// and predicate check.
				managed_data_model.on_documents_changed(managed_document, type);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Records where the document sits before its value changes, so reorder can later remove it
	 * from that position.
	 */
	protected void on_document_should_change(Managed_document managed_document, Managed_document_event_handler.EventType type) {
		switch(type) {
		case SUBMIT_VALUE:
		case VALUE_MODIFIED:
			final Managed_document_id document_id = managed_document.id();
			final int index = indexOf(document_id);
			if(index >= 0) {
				synchronized(REORDER_LOCK) {
					id_to_index_on_update.put(document_id, index);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Requires a fetch request. Rows move only when the request's sort is enabled. If reorder does
	 * nothing (during a load, or when the id matched neither before nor now), a row update is
	 * fired instead. With sorting disabled, no event is fired.
	 */
	protected void on_document_changed(Managed_document managed_document, Managed_document_event_handler.EventType type) {
		SortDescriptor sort_descriptor = fetch_request().get().getSortDescriptor();
		boolean is_sorting_enabled = false;
		if(sort_descriptor != null ) {
			is_sorting_enabled = isSortingEnabled(sort_descriptor);
		}
		switch(type) {
		case SUBMIT_VALUE:
		case VALUE_MODIFIED:
			if(is_sorting_enabled) {
				if(!reorder(managed_document.id(), id_to_index_on_update)) {
					int idx = indexOf(managed_document.id());
					if (idx >= 0) {
						fireRecordsUpdated(idx, idx);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Indices are first captured for the whole batch. Then, before each document that is still in
	 * the list, the map is rebuilt from the current list, so reorder sees the positions left by
	 * the previous document's move.
	 */
	protected void on_documents_changed(List<Managed_document> managed_documents, Managed_document_event_handler.EventType type) {
		for(final Managed_document managed_document : managed_documents) {
			on_document_should_change(managed_document, type);
		}
		for(final Managed_document managed_document : managed_documents) {
			if(!data.backed_array_list().contains(managed_document.id())) {
				continue;
			}
			reconfigure_id_to_index_on_update(data);
			on_document_changed(managed_document, type);
		}
	}

	/**
	 * Maps every id to its present position in the list.
	 */
	private void reconfigure_id_to_index_on_update(Sorted_array_list<Managed_document_id> data) {
		// Clears the map and maps each id to its current position, so [a, b, c] becomes a→0, b→1,
		// c→2.
		id_to_index_on_update.clear();
		final List<Managed_document_id> ids = data.backed_array_list();
		for(int index = 0; index < ids.size(); index++) {
			id_to_index_on_update.put(ids.get(index), index);
		}
	}
}
