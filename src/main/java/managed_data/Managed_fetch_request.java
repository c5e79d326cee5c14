/*
 * Holds the criteria for loading documents from a managed store: the entity configurations to
 * query, predicates combined with AND, a sort descriptor that starts out on the field "id", limit
 * and offset paging, an optional text filter over chosen fields, and a free-form property bag.
 * setEntityNames turns names into configurations, loading from a file when a name contains a slash
 * and looking up by base name otherwise. The nested subclasses fix the result type that
 * getResultType and the is...ResultType checks report. createId folds entities, sort, flattened
 * predicates, lastChange, result type and the "query" property into one string, and equals and
 * hashCode both derive from it, so distinct request objects with the same criteria compare equal.
 */
package managed_data;

import fad.swingXt.binding.data.CompoundPredicate;
import fad.swingXt.binding.data.Meta_data;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.SortDescriptor;

import fusion.collect.Maps;
import fusion.lang.Objects;
import fusion.lang.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fetch request is used to retrieve objects from the store. It can load some
 * or all objects based on some given criteria.
 * 
 * By default the result is sorted by "id".
 * 
 * If you want to pass parameters to the managed store, you can use the property bag
 * on the fetch request.
 */
public class Managed_fetch_request<E> {

	/**
	 * Kind of value each result row holds; it can be null, since the set-based protected
	 * constructor passes null.
	 */
	public enum FetchRequestResultType {
		Document, Id, String, Field
	}

	/**
	 * Fixtures result types.
	 * 
	 * INCLUDE
	 * EXCLUDE
	 * ONLY 
	 * 
	 **/
	public enum Fixtures_result_type {
		INCLUDE, EXCLUDE, ONLY
	}

	/**
	 * Fixed at construction; THIN unless the protected constructor used by
	 * ManagedDocumentFetchRequest supplies another state.
	 */
	private final Managed_document.StateType documentResultType;

	private final boolean shouldCacheResult;

	/**
	 * Thread-local holders of field fetch requests, keyed by the joined entity base names; built
	 * by the Maps factory as a concurrent map with soft values.
	 */
	private static final Map<String, ThreadLocal<Managed_fetch_request<?>>> pool = Maps
			.factory().softValues().makeConcurrentMap();

	/**
	 * -1 until setLastChange is called; it is part of createId, so changing it changes equality
	 * and hash code.
	 */
	private long lastChange = -1;

	private FetchRequestResultType resultType;

	private boolean prefetchingEnabled = true;

	private String[] relationKeys;

	/**
	 * Free-form parameters for the store; only the entry under "query" takes part in createId.
	 */
	private final Map<Object, Object> properties = new HashMap<Object, Object>();

	private Set<Managed_configuration> entities;

	/**
	 * setSortDescriptor may replace this with null, which makes hasSortDescriptor false and leaves
	 * sort out of createId.
	 */
	private SortDescriptor sortDescriptor = new SortDescriptor(
			1, new String[] { "id" });

	/**
	 * Null means no filter pattern.
	 */
	private String filter = null;

	/**
	 * fields the filter pattern applies to
	 */
	private final List<Meta_data> filterFields = new CopyOnWriteArrayList<Meta_data>();

	private Managed_context context;

	private boolean storeSorting;

	/**
	 * -1 means no limit; setLimit rejects anything below -1.
	 */
	private long limit = -1;

	private long offset = 0;

	/**
	 * A set, so adding an equal predicate twice keeps only one; getPredicate combines them all
	 * with "and".
	 */
	private final Set<Predicate> predicates = new HashSet<Predicate>();

	private Fixtures_result_type fixtures_result_type = Fixtures_result_type.INCLUDE;

	private boolean include_subentities = true;

	private final Set<String> sub_entities = new HashSet<String>();

	/**
	 * Delegates with a null result type, so every is...ResultType check returns false until
	 * setResultType is called.
	 */
	protected Managed_fetch_request(final Set<Managed_configuration> entities) {
		this((FetchRequestResultType) null, entities);
	}

	/**
	 * 
	 * Constructor for fetch request.
	 * 
	 * @param entity_names
	 *            the entity names.
	 * 
	 */
	public Managed_fetch_request(final String... entity_names) {
		// A null array or a null name throws NullPointerException during the lookup loop.
		this.setEntityNames(entity_names);
		this.documentResultType = Managed_document.StateType.THIN;
		this.shouldCacheResult = true;
	}

	public boolean should_predicates_evaluated_on_db() {
		return true;
	}

	public Managed_fetch_request<E> include_subentities(
			boolean include_subentities) {
		this.include_subentities = include_subentities;
		return this;
	}

	public boolean include_subentities() {
		return include_subentities;
	}

	/**
	 * Names are kept in a set, so adding the same name twice keeps one.
	 */
	public Managed_fetch_request add_subentity(String fully_qualified_name) {
		sub_entities.add(fully_qualified_name);
		return this;
	}

	/**
	 * Returns the live set, so changes by the caller affect this request.
	 */
	public Collection<String> sub_entities() {
		return sub_entities;
	}

	public Managed_fetch_request<E> fixtures_result_type(
			Fixtures_result_type fixtures_result_type) {
		this.fixtures_result_type = fixtures_result_type;
		return this;
	}

	public Fixtures_result_type fixtures_result_type() {
		return fixtures_result_type;
	}

	/**
	 * Lets a subclass choose document state and caching; the result type stays null until the
	 * subclass sets it.
	 */
	protected Managed_fetch_request(
			final Managed_document.StateType documentResultType,
			boolean shouldCacheDocuments, String... names) {
		this.setEntityNames(names);
		this.documentResultType = documentResultType;
		this.shouldCacheResult = shouldCacheDocuments;
	}

	public void putProperty(Object key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(Object key) {
		return properties.get(key);
	}

	/**
	 * Takes ready configurations, so no name lookup happens; document state is THIN and results
	 * are cached.
	 */
	protected Managed_fetch_request(FetchRequestResultType resultType,
			Set<Managed_configuration> entities) {
		this.setEntities(entities);
		this.setResultType(resultType);
		this.documentResultType = Managed_document.StateType.THIN;
		this.shouldCacheResult = true;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	protected void setContext(Managed_context context) {
		this.context = context;
	}

	/**
	 * @return the context
	 */
	public Managed_context getContext() {
		return this.context;
	}

	/**
	 * executes this request on the default context
	 * 
	 * @throws Managed_exception
	 */
	public List<E> execute() throws Managed_exception {
		// Ignores any context given to setContext and always runs on the default context.
		return Managed_context.getDefaultContext().execute(this);
	}

	public boolean isPrefetchingEnabled() {
		return prefetchingEnabled;
	}

	public void setPrefetchingEnabled(boolean prefetchingEnabled) {
		this.prefetchingEnabled = prefetchingEnabled;
	}

	public Managed_document.StateType getDocumentResultType() {
		return documentResultType;
	}

	public boolean shouldCacheResult() {
		return shouldCacheResult;
	}

	public FetchRequestResultType getResultType() {
		return resultType;
	}

	public void setResultType(FetchRequestResultType resultType) {
		this.resultType = resultType;
	}

	public void setSortDescriptor(SortDescriptor sortDescriptor) {
		this.sortDescriptor = sortDescriptor;
		// Marks sorting as explicitly chosen; passing null still sets the flag.
		this.storeSorting = true;
	}

	public String getFilterPattern() {
		return filter;
	}

	public void setFilterPattern(final String filter) {
		this.filter = filter;
	}

	/**
	 * Returns the live copy-on-write list, so callers can change it and iterations see a snapshot.
	 */
	public List<Meta_data> getFilterFields() {
		return filterFields;
	}

	public void setFilterFields(final List<Meta_data> fields) {
		// Clearing first makes the new fields replace the old ones; a null list throws after the
		// clear, leaving the list empty.
		this.filterFields.clear();
		this.filterFields.addAll(fields);
	}

	/**
	 * Joins the entities' base names into a pool key and looks up a thread-local holder; each
	 * thread then gets its own ManagedFieldFetchRequest, created from the given entities on that
	 * thread's first get.
	 */
	static ManagedFieldFetchRequest makeFieldFetch(Managed_configuration... entities) {
		final String[] names = new String[entities.length];
		for (int i = 0; i < entities.length; i++) {
			names[i] = entities[i].entity_base_name();
		}
		// The key depends on the order in which entities are passed.
		final String key = Strings.join(names);
		ThreadLocal<Managed_fetch_request<?>> fr = pool.get(key);
		if (fr == null) {
			fr = new ThreadLocal<Managed_fetch_request<?>>() {

				protected Managed_fetch_request<?> initialValue() {
					return new ManagedFieldFetchRequest(entities);
				}

			};
		}
		// initialValue only ever creates ManagedFieldFetchRequest, which is what this cast
		// expects.
		return (ManagedFieldFetchRequest) Objects.cast(fr.get());
	}

	public boolean hasSortDescriptor() {
		return sortDescriptor != null;
	}

	public SortDescriptor getSortDescriptor() {
		return sortDescriptor;
	}

	protected boolean isStoreSortingEnabled() {
		return true;
	}

	/**
	 * limit this query to <code>n</code> documents. -1 means no limit at all.
	 */
	public void setLimit(long n) {
		// Example: setLimit(0) and setLimit(-1) are accepted, setLimit(-2) throws
		// IllegalArgumentException.
		if (n < -1) {
			throw new IllegalArgumentException();
		}
		this.limit = n;
	}

	public long getLimit() {
		return limit;
	}

	public void setOffset(long n) {
		// Zero is the default; any negative value throws IllegalArgumentException.
		if (n < 0) {
			throw new IllegalArgumentException();
		}
		this.offset = n;
	}

	public long getOffset() {
		return offset;
	}

	public void add(final Predicate predicate) {
		predicates.add(predicate);
	}

	public void remove(final Predicate predicate) {
		predicates.remove(predicate);
	}

	public Collection<Predicate> getPredicates() {
		// Read-only view over the live set, so later add and remove calls show through it.
		return Collections.unmodifiableCollection(predicates);
	}

	public boolean hasPredicates() {
		return getPredicates().size() > 0;
	}

	public Predicate getPredicate() {
		// Always wraps the predicates in a new "and" compound, even when there are none or only
		// one; createId depends on this to cast the result to CompoundPredicate.
		CompoundPredicate predicate = new CompoundPredicate("and");
		predicate.add(getPredicates());
		return predicate;
	}

	public void setEntityNames(final String... names) {
		Set<Managed_configuration> entities = new HashSet<Managed_configuration>();
		for (String entity_name : names) {
			// A slash marks a file path, e.g. "a/b.xml" is loaded as one configuration, while a
			// plain base name may add several configurations through forNames.
			if (entity_name.indexOf('/') >= 0) {
				/*
				 * try to load the entity model from specified file
				 */
				entities.add(Managed_configuration.load(entity_name));
			} else {
				/*
				 * try to load the entity model based on entity base name
				 */
				entities.addAll(Managed_configuration.forNames(entity_name));
			}
		}

		// The new set replaces any earlier entities; an empty array leaves the request with none.
		setEntities(entities);

	}

	public void setEntities(Set<Managed_configuration> entities) {
		this.entities = entities;
		// The unmodifiable view stops callers of getEntities from changing it, while the set
		// passed in is still the one underneath.
		this.entities = Collections.unmodifiableSet(this.entities);
	}

	public Set<String> getEntityNames() {
		// Different configurations sharing a base name collapse to one name.
		Set<String> entityNames = new HashSet<>();
		for (Managed_configuration entity : getEntities()) {
			entityNames.add(entity.entity_base_name());
		}
		return entityNames;
	}

	public Set<Managed_configuration> getEntities() {
		return entities;
	}

	/**
	 * Exact, case-sensitive match on base name.
	 */
	public boolean containsEntity(String entity_name) {
		for (Managed_configuration entity : getEntities()) {
			if (entity.entity_base_name().equals(entity_name)) {
				return true;
			}
		}
		return false;
	}

	public long getLastChange() {
		return lastChange;
	}

	public void setLastChange(long lastChange) {
		this.lastChange = lastChange;
	}

	public boolean isStringResultType() {
		return getResultType() == FetchRequestResultType.String;
	}

	public boolean isIdResultType() {
		return getResultType() == FetchRequestResultType.Id;
	}

	public boolean isDocumentResultType() {
		return getResultType() == FetchRequestResultType.Document;
	}

	public boolean isFieldResultType() {
		return getResultType() == FetchRequestResultType.Field;
	}

	/**
	 * Flattens a predicate tree depth-first, listing each compound before its children; e.g.
	 * and(a, or(b, c)) yields [and, a, or, b, c].
	 */
	private List<Predicate> getPredicates(CompoundPredicate predicate) {
		List<Predicate> predicates = new ArrayList<Predicate>();
		predicates.add(predicate);
		for (Predicate subpredicate : predicate.getPredicates()) {
			if (subpredicate instanceof CompoundPredicate) {
				predicates.addAll(getPredicates((CompoundPredicate) subpredicate));
			} else {
				predicates.add(subpredicate);
			}
		}
		return predicates;
	}

	protected String createId() {
		// Parts are concatenated without separators, and entities and predicates are appended in
		// their sets' iteration order.
		StringBuffer b = new StringBuffer();
		for (Managed_configuration entity : getEntities()) {
			b.append(entity.entity_base_name());
		}
		SortDescriptor sort = getSortDescriptor();
		if (sort != null) {
			b.append(sort.getFieldNames());
			b.append(sort.getDirection());
		}

		// Each flattened predicate contributes its field name, operator and value, in that order.
		for (Predicate predicate : getPredicates((CompoundPredicate) getPredicate())) {
			b.append(predicate.getFieldName());
			b.append(predicate.getOperator());
			b.append(predicate.getValue());
		}
		b.append(getLastChange());
		b.append(getResultType());
		// Only the "query" property takes part, so other properties do not affect equality.
		b.append(getProperty("query"));
		return b.toString();
	}

	private int createHashCode() {
		return createId().hashCode();
	}

	/**
	 * Equality is decided by the identity string from createId; a String or an Integer is never
	 * equal to a request.
	 */
	public boolean equals(final Object other) {
		return other instanceof Managed_fetch_request
				&& createId().equals(((Managed_fetch_request<?>) other).createId());
	}

	/**
	 * Consistent with equals because both come from createId; it is recomputed on each call, so
	 * changing a request that is already a map key or set element changes its hash.
	 */
	public int hashCode() {
		return createHashCode();
	}

	/**
	 * Result rows are String arrays; addField records the fields to return in insertion order,
	 * keeping duplicates.
	 */
	public static class ManagedFieldFetchRequest extends
			Managed_fetch_request<String[]> {

		private final List<String> fields = new ArrayList<>();

		private final boolean hintsCreated = false;

		public ManagedFieldFetchRequest(Managed_configuration... configurations) {
			this(new HashSet<Managed_configuration>(Arrays
					.asList(configurations)));
		}

		/**
		 * This name-based constructor sets Field after super returns, while the set-based ones
		 * pass Field to super.
		 */
		public ManagedFieldFetchRequest(String... names) {
			super(names);
			setResultType(FetchRequestResultType.Field);
		}

		public ManagedFieldFetchRequest(Set<Managed_configuration> entities) {
			super(FetchRequestResultType.Field, entities);
		}

		public void addField(String name) {
			fields.add(name);
		}

		public List<String> getFields() {
			return Collections.unmodifiableList(fields);
		}

	}

	/**
	 * Request whose rows are document ids, with result type Id.
	 */
	public static class ManagedIdFetchRequest extends
			Managed_fetch_request<Managed_document_id> {

		public ManagedIdFetchRequest(Set<Managed_configuration> entities) {
			super(FetchRequestResultType.Id, entities);
		}

		public ManagedIdFetchRequest(String... names) {
			super(names);
			setResultType(FetchRequestResultType.Id);
		}

	}

	/**
	 * Request whose rows are strings, with result type String.
	 */
	public static class ManagedStringFetchRequest extends
			Managed_fetch_request<String> {

		public ManagedStringFetchRequest(Set<Managed_configuration> entities) {
			super(FetchRequestResultType.String, entities);
		}

		public ManagedStringFetchRequest(String... names) {
			super(names);
			setResultType(FetchRequestResultType.String);
		}

	}

	/**
	 * The only subclass that can choose document state and caching through the three-argument
	 * constructor.
	 */
	public static class ManagedDocumentFetchRequest<C extends Managed_document>
			extends Managed_fetch_request<C> {

		public ManagedDocumentFetchRequest(Set<Managed_configuration> entities) {
			super(FetchRequestResultType.Document, entities);
		}

		public ManagedDocumentFetchRequest(String... names) {
			super(names);
			setResultType(FetchRequestResultType.Document);
		}

		public ManagedDocumentFetchRequest(Managed_document.StateType documentResultType,
				boolean shouldCacheDocuments, String... names) {
			super(documentResultType, shouldCacheDocuments, names);
			setResultType(FetchRequestResultType.Document);
		}

	}

}
