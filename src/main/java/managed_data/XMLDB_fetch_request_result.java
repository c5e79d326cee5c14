/*
 * Runs an XQuery built from a fetch request against an XML:DB store and exposes the matching
 * document ids as a list whose elements are turned, on each access, into documents, ids or XML
 * strings according to the request's result type. arrangeResult fills the inherited id list: it
 * fetches the resource set, keeps only ids also returned by an optional second query, applies the
 * offset/limit window and space-separated filter patterns, and reports progress to an
 * ArrangeListener that can abort the pass. Every read and write goes through getArrangedResult,
 * which arranges lazily when auto-arrange is enabled and no finished pass exists. Adds and
 * removals pass through the inherited handler's pre/post callbacks, and most of them end with
 * rearrangeIdList.
 */
package managed_data;

import fad.collection.event.ObservableList;
import fad.swingXt.Pattern_model;
import fad.swingXt.binding.data.Meta_data;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.xml.sax.TerminationException;

import fusion.lang.Strings;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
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

public class XMLDB_fetch_request_result<E> extends Fetch_request_result<E> {
	
	/**
	 * Set true only at the end of a completed pass; reset when a pass starts and left false if the
	 * pass is terminated.
	 */
	private boolean arranged = false;
	protected XMLDB_persistent_store store;
	private static final Managed_context ctx = Managed_context.getDefaultContext();
	/**
	 * Document loaded by match and read by matchDefaultFields; set back to null at the start of
	 * each match call.
	 */
	private Managed_document current = null;
	/**
	 * Cached query text, built once by getXQuery.
	 */
	private String xquery;
	/**
	 * True only while arrangeResult runs; the finally block there always clears it.
	 */
	private boolean rearrange = false;
	
	protected XMLDB_fetch_request_result() {}

	protected XMLDB_fetch_request_result(Managed_fetch_request<E> fetch_request, XMLDB_persistent_store store) {
		super(fetch_request);
	        this.store = store;
	        // Copies the request's sort descriptor, which createComparator hands to
	        // Managed_sorting.
	        setSortDescriptor(getFetchRequest().getSortDescriptor());
	}
	
	@Override
	protected Comparator<Managed_document_id> createComparator() {
		return new Managed_sorting<Managed_document_id>(getSortDescriptor()) {
			@Override
			public int compare(Managed_document_id o1, Managed_document_id o2) {
				// keep the store's order while it is being rearranged with store sorting
				if (isRearranging() && getFetchRequest().isStoreSortingEnabled()) {
					// Ties every pair of ids while a store-sorted pass is running.
					return 0;
				}
				return super.compare(o1, o2);
			}
		};
	}

	@Override
	public Iterator<E> iterator() {
		return listIterator();
	}

	@Override
	public ListIterator<E> listIterator() {
		// Reads the arranged id list and converts each id through createObject; add, remove and
		// set throw.
		return new ObservableList.ObservableListIterator(new ListIterator<E>() {
			
			// Captured when the iterator is created, so creating it can trigger a lazy
			// arrangement.
			final ListIterator<Managed_document_id> it = getArrangedResult().listIterator();

			@Override
			public void add(E e) {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public boolean hasPrevious() {
				return it.hasPrevious();
			}

			@Override
			public E next() {
				return createObject(it.next());
			}

			@Override
			public int nextIndex() {
				return it.nextIndex();
			}

			@Override
			public E previous() {
				return createObject(it.previous());
			}

			@Override
			public int previousIndex() {
				return it.previousIndex();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("not implemented");
			}

			@Override
			public void set(E e) {
				throw new UnsupportedOperationException("not implemented");
			}
		});
	}
	
	private boolean checkAndAdd(Managed_document_id id) {
		// The contains check runs first, so an id already present is not added again; returns true
		// only for a newly appended id.
		return !getArrangedResult().contains(id) && getArrangedResult().add(id);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c) {
		// Result is true only if at least one new id was appended; the finally block rearranges
		// even when the handler or validate throws.
		int size = size();
		try {
			if (handler.preAddAll(c)) {
				for (Object o : c) {
					// validate throws for elements that are neither documents nor ids, and ids
					// added before that element stay in the list.
					checkAndAdd(validate(o));
				}
				handler.postAddAll(c, size != size());
			}
		}
		finally {
			rearrangeIdList();
		}
		return size != size();
	}
	
	@Override
	public boolean add(E e) {
		try {
			int size = size();
			if (!handler.preAdd(e)) {
				// A veto leaves the size unchanged, so this returns false.
				return size != size();
			}
			Managed_document_id id = validate(e);
			if (checkAndAdd(id)) {
				// The post callback gets the id's position after it was appended, and only when it
				// was new.
				handler.postAddIndexed(getArrangedResult().indexOf(id), e);
			}
			return size != size();
		}
		finally {
			rearrangeIdList();
		}
	}
	
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException("");
	}
	
	private String createContent(Managed_document_id id) throws Managed_exception {
		return store.xml_string(id.relative_id());
	}
	
	private Managed_document createDocument(Managed_document_id id) throws Managed_exception {
		Managed_fetch_request<E> request = getFetchRequest();
		Managed_context ctx = request.getContext();
		// Cached results are loaded through the context; otherwise the default persistent store
		// loads the id as the request's document result type.
		return request.shouldCacheResult() ? ctx.load(id) : ctx.getDefaultPersistentStore().load(request.getDocumentResultType(), id);
	}
	
	@Override
	public E get(int index) {
		List<Managed_document_id> arrangedResult = getArrangedResult();
		// An out-of-range index yields null instead of an exception, unlike getId(int), which
		// delegates straight to the list.
		if (index < 0 || index >= arrangedResult.size()) {
			return null;
		}
		return createObject(arrangedResult.get(index));
	}
	
	private E createObject(Managed_document_id id) {
		try {
			Managed_fetch_request<E> request = getFetchRequest();
			// Result types are tested as document, then id, then string; if none applies the
			// element is null, and checked exceptions are wrapped in RuntimeException.
			if (request.isDocumentResultType()) {
				return (E)createDocument(id);
			}
			if (request.isIdResultType()) {
				return (E)id;
			}
			return request.isStringResultType() ? (E)createContent(id) : null;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public Managed_context getContext() {
		return ctx;
	}
	
	private Managed_document_id validate(Object o) {
		if (o instanceof Managed_document) {
			((Managed_document) o).assign(getContext());
			return ((Managed_document) o).id();
		}
		if (o instanceof Managed_document_id) {
			return (Managed_document_id) o;
		}
		throw new UnsupportedOperationException("");
	}
	
	protected Optional<XMLDB_managed_document_id> getId(Resource r) throws Managed_exception {
		return XMLDB_persistent_store.xmldb_resource_to_id(r);
	}

	protected void rearrangeIdList() {}
	
	protected ResourceSet fetch() {
		try {
			String xquery = getXQuery();
			return store.getXQueryService().queryResourceSet(xquery);
		}
		catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Managed_document_id getId(int index) {
		return getArrangedResult().get(index);
	}
	
	/**
	 * True as soon as any field's value at its path contains a match (find, not a whole-string
	 * match); null values and any Throwable for a field count as no match for that field.
	 */
	private boolean matchFields(Managed_document doc, List<Meta_data> fields, Pattern p) {
		for (Meta_data data : fields) {
			try {
				Object val = doc.selectValue(data.getPath());

				if (val == null) {
					continue;
				}
				if (p.matcher(val.toString()).find()) {
					return true;
				}
			}
			catch (Throwable t) {}
		}
		return false;
	}
	
	private boolean matchDefaultFields(Managed_document doc, Pattern p) {
		// Reads values by metadata name from the document held in current, which match sets before
		// calling this.
		for (Meta_data data : this.current.configuration().getMetaDataList()) {
			Object val = this.current.get(data.getName());

			if (val == null) {
				continue;
			}
			if (p.matcher(val.toString()).find()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the request's filter fields, or the document's own metadata when that list is empty; a
	 * load failure is reported through Assert and counts as no match.
	 */
	private boolean match(Pattern p, Managed_document_id id) {
		this.current = null;
		try {
			this.current = Managed_document.load(id);
			Managed_fetch_request<E> request = getFetchRequest();
			List<Meta_data> fields = request.getFilterFields();
			
			return fields.size() > 0 ? matchFields(this.current, fields, p) : matchDefaultFields(this.current, p);
		}
		catch (Managed_exception e) {
			Assert.assertErrorLoading(id);
			return false;
		}
		finally {
			if (this.current != null) {
				// The loaded document is turned transient once matching is done, whether or not it
				// matched.
				this.current.turn_into(Managed_document.StateType.TRANSIENT);
			}
		}
	}
	
	/**
	 * Aborts if the listener reports another arrangement scheduled; otherwise, once 500 ms have
	 * passed since start, it hands the listener a snapshot, aborts if the listener returns true,
	 * and returns a reset start time. Example: start at 0, call at 520 fires a block and returns
	 * 520.
	 */
	private long schedule(long start, ArrangeListener<E> listener) throws TerminationException {
		if (listener != null && listener.arrangeScheduled()) {
			throw new TerminationException();
		}
		if (listener != null && System.currentTimeMillis() - start >= 500) {
			if (fireArrangeResultBlock(listener)) {
				throw new TerminationException();
			}
			start = System.currentTimeMillis();
		}
		return start;
	}
	
	@Override
	public boolean arrangeResult(ArrangeListener<E> listener) {
		// A re-entrant call returns false without touching the list.
		if (isRearranging()) {
			return false;
		}
		this.rearrange = true;
		this.arranged = false;
		try {
			this.list.clear();
			ResourceSet results = fetch();
			Set<Managed_document_id> queryResults = null;
			// When the "query" property is set, its ids form a set, and only fetched ids also
			// found in it are kept.
			String val = Strings.nullToEmpty(getFetchRequest().getProperty("query"));
			
			if (!val.isEmpty()) {
				queryResults = new HashSet<>();
				ResourceIterator iter = this.store.getXQueryService().queryResourceSet(val).getIterator();
				
				while (iter.hasMoreResources()) {
					Resource resource = iter.nextResource();
					Optional<XMLDB_managed_document_id> id = XMLDB_persistent_store.xmldb_resource_to_id(resource);
					
					if (id.isPresent()) {
						queryResults.add(id.get());
					}
				}
			}
			// Window over raw resources, before filtering. Example: size 100, offset 10, limit 20
			// gives max 30, so indices 10 to 29; limit 0 gives max -1 and no rows; a negative
			// limit, or offset plus limit at least size, reads to the end.
			int offset = (int)getFetchRequest().getOffset();
			int limit = (int)getFetchRequest().getLimit();
			int size = (int) results.getSize();
			int i = offset;
			int max = size;
			
			if (limit == 0) {
				max = -1;
			}
			if (limit > 0 && offset + limit < size) {
				max = offset + limit;
			}
			long start = System.currentTimeMillis();
			String pattern = getFetchRequest().getFilterPattern();
			List<Pattern> filters = new ArrayList<>();
			
			if (!StringUtil.isEmpty(pattern)) {
				// Each space-separated word becomes one pattern through Pattern_model's plain-text
				// mode.
				String[] arr = pattern.split(" ");
				
				for (String str : arr) {
					Pattern_model m = new Pattern_model();
					m.setPlainText(str);
					filters.add(m.getPattern());
				}
			}
			for (; i < max; ++i) {
				Resource r = results.getResource(i);
				Optional<XMLDB_managed_document_id> id;
				
				// Skipped resources still use up places in the window, so a limit can yield fewer
				// ids.
				if (!Query_persistent_store.valid_id_resource(r)) {
					continue;
				}
				try {
					id = XMLDB_persistent_store.xmldb_resource_to_id(r);
				}
				catch (Managed_exception e) {
					// Resources that cannot be turned into an id are logged through Assert.debug
					// and skipped.
					Assert.debug(e);
					continue;
				}
				if (id.isPresent() && (queryResults == null || queryResults.contains(id.get()))) {
					if (filters.size() == 0) {
						getArrangedResult().add(id.get());
					}
					else {
						// every filter pattern has to match
						boolean found = true;
						
						for (Pattern p : filters) {
							if (!(found = match(p, id.get()))) {
								break;
							}
							// Checked after each matching filter as well, since every match loads
							// a document.
							start = schedule(start, listener);
						}
						if (found) {
							getArrangedResult().add(id.get());
						}
					}
					start = schedule(start, listener);
				}
			}
			this.arranged = true;
			fireArrangeFinished(listener);
			return true;
		}
		catch (TerminationException e) {
			// A terminated pass leaves an empty list and arranged false.
			this.list.clear();
			return false;
		}
		catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
		catch (XMLDBException e) {
			throw new RuntimeException(e);
		}
		finally {
			this.rearrange = false;
		}
	}
	
	protected void fireArrangeFinished(ArrangeListener<E> listener) {
		if (listener != null) {
			listener.arrangeFinished(this);
		}
	}
	
	protected boolean fireArrangeResultBlock(ArrangeListener<E> listener) {
		if (listener != null) {
			// Copy so the listener sees a fixed snapshot while the pass keeps adding; the adapter
			// converts ids only when read.
			List<Managed_document_id> arrangedResult = new ArrayList<>(getArrangedResult());
			
			return listener.arrangeResultChanged(new IdToDocumentAdapter(arrangedResult));
		}
		return false;
	}

	public boolean isRearranging() {
		return rearrange;
	}

	public boolean isArranged() {
		return arranged;
	}
	
	protected List<Managed_document_id> getArrangedResult() {
		// Without auto-arrange the list is returned as it stands, possibly empty.
		if (!isArranged() && isAutoArrangeEnabled()) {
			arrangeResult();
		}
		return this.list;
	}
	
	protected String createXQuery() {
		return Xquery_builder.build(getFetchRequest());
	}
	
	protected String getXQuery() {
		// Built on first use, so later changes to the request do not alter the query.
		if (this.xquery == null) {
			this.xquery = createXQuery();
		}
		return this.xquery;
	}
	
	@Override
	public boolean removeAll(Collection<?> c) {
		int size = size();
		// Silent removal skips the per-item handler callbacks; only preRemoveAll and postRemoveAll
		// run.
		if (handler.preRemoveAll(c) && removeImpl(true, c.toArray())) {
			handler.postRemoveAll(c, size != size());
		}
		return size != size();
	}
	
	private E removeImpl(int index, boolean silentOverride) {
		E removed = null;
		// When silent, the veto check, the rearrange and the post callback are all skipped; the
		// removed object is created after the id leaves the list.
		if (silentOverride || handler.preRemoveIndexed(index)) {
			Managed_document_id id = getArrangedResult().get(index);
			
			getArrangedResult().remove(id);
			removed = createObject(id);
			if (!silentOverride) {
				rearrangeIdList();
				handler.postRemoveIndexed(index, removed);	
			}
		}
		return removed;
	}
	
	@Override
	public E remove(int index) {
		return removeImpl(index, false);
	}
	
	@Override
	public int indexOf(Object o) {
		Managed_document_id id = null;

		if (o instanceof Managed_document_id) {
			id = (Managed_document_id)o;
		}
		else if (o instanceof Managed_document) {
			id = ((Managed_document)o).id();
		}
		else {
			try {
				id = Managed_document_id.get(o.toString());
			}
			catch (Invalid_document_id_error e) {
				throw new RuntimeException(e);
			}
		}
		return getArrangedResult().indexOf(id);
	}
	
	private boolean matches(String id) {
		try {
			// False when no existing document has this id; otherwise true only if the request
			// covers the document's entity.
			Managed_document mdoc = Managed_document.existingDocument(id);

			if (mdoc == null) {
				return false;
			}
			return getFetchRequest().containsEntity(mdoc.configuration().entity_base_name());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Each object's index is taken before removal; preRemove is asked only for ids of documents
	 * the request covers, and a veto returns false at once, keeping removals already made.
	 * postRemoveIndexed receives the id, not the object.
	 */
	private boolean removeImpl(boolean silentOverride, Object ... objects) {
		int size = size();
		int[] indices = new int[objects.length];
		int c = 0;
		
		for (Object o : objects) {
			Managed_document_id id = null;

			if (o instanceof Managed_document_id) {
				id = (Managed_document_id)o;
			}
			else if (o instanceof Managed_document) {
				id = ((Managed_document)o).id();
			}
			else {
				try {
					id = Managed_document_id.get(o.toString());
				}
				catch (Invalid_document_id_error e) {
					throw new RuntimeException(e);
				}
			}
			int index = getArrangedResult().indexOf(id);
			
			if (matches(id.relative_id()) && !silentOverride && !handler.preRemove(o)) {
				return false;
			}
			if (getArrangedResult().remove(id) && !silentOverride) {
				handler.postRemoveIndexed(index, id);
			}
		}
		return size != size();
	}

	@Override
	public boolean remove(Object o) {
		return removeImpl(false, o);
	}
	
	@Override
	public int size() {
		// Size also triggers lazy arrangement.
		return getArrangedResult().size();
	}
	
	/**
	 * Read-only view that turns ids into result elements on get; AbstractList's mutators throw.
	 */
	private class IdToDocumentAdapter extends AbstractList<E> {
		private final List<Managed_document_id> delegate;

		private IdToDocumentAdapter(List<Managed_document_id> delegate) {
			this.delegate = delegate;
		}

		@Override
		public E get(int index) {
			return createObject(this.delegate.get(index));
		}

		@Override
		public int size() {
			return this.delegate.size();
		}
	}
}
