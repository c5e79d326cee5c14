/*
 * Runs a document through an ordered list of transformation steps and writes the result back as
 * the document's root element when the output hash changes. The private transform entry builds a
 * synchronized map from caller, default, property and id parameters, checks transform_required,
 * takes the model document's write lock and calls transform_impl. transform_impl folds the steps
 * into one function with compose and applies it to a Transformation_scope built over the model
 * document's XML. Hooks on the document, its model document, the context and static listeners run
 * before and after that call. Thread-local flags control enabling, nested calls on one thread and
 * view transforms during a model transform, and markup and time anchors are kept between runs.
 */
package managed_data;

import fad.app.error.Error_support;
import fad.app.impl.Application;
import fad.collection.Weak_copy_on_write_array_set;
import fad.swingXt.Swing;
import fad.swingXt.event.Swing_event_listener;
import fad.util.Assert;
import fad.util.BeanUtil;
import fad.util.Stopwatch;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.xml.dom.Document;
import fad.xml.dom.XSLException;
import fad.xml.xslt.resolve.Managed_xsl_output_resolver;

import fusion.lang.Objects;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import galteza.core.Identifiable;

import org.xml.sax.ContentHandler;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

@SuppressWarnings("unused")
public class Managed_transformation_chain implements Identifiable<String> {
	
	/**
	 * Handlers are only collected and exposed read-only here; a handler already present is not
	 * added twice.
	 */
	private final Set<ContentHandler> sax_receivers = new HashSet<>();
	/**
	 * Input used when the model document has no root element; it is static, so every chain shares
	 * it.
	 */
	private static final XmlDocument EMPTY_XML_DOCUMENT = Xml.create("d", Xml.DocumentType.JAXP_TREE);
	/**
	 * Documents being transformed right now. transform adds a document before running and removes
	 * it in its finally block only if that call added it, so a nested call on the same thread for
	 * the same document returns false.
	 */
	private CopyOnWriteArraySet<Abstract_document> active = new CopyOnWriteArraySet<>();
	
	/**
	 * The transformation scope feeds this generator. Its hash_code and content_code become the
	 * markup anchor compared between runs, and on_post_transform resets it.
	 */
	private final Receiving_hash_generator receivingHashGenerator = new Receiving_hash_generator();
	
	public void add_sax_receiver(ContentHandler sax_receiver) {
		sax_receivers.add(sax_receiver);
	}
	
	public Set<ContentHandler> sax_receivers() {
		return Collections.unmodifiableSet(sax_receivers);
	}
	
	/**
	 * -1 means the chain has never run. transform_impl stamps the wall-clock time in its finally
	 * block, even when the transformation fails, and reset sets it to 0.
	 */
	private long previous_transformation_anchor = -1;
	
	public long previous_transformation_anchor() {
		 return previous_transformation_anchor;
	}
	
	private Managed_xsl_uri_resolver uri_resolver() {
		return uri_resolver;
	}
	
	
	public long getResultingHashCode() {
		return receivingHashGenerator.hash_code;
	}
	
	/**
	 * Used instead of hash_code as the markup anchor when the transformed document is a model
	 * document.
	 */
	public long getResultingHashCodeExcludingRoot() {
		return receivingHashGenerator.content_code;
	}
	
	
	private boolean isTransforming() {
		return transforming.get();
	}
	
	XmlDocument current_dom_result;
	/**
	 * transform_impl sets current_dom_result to the input XML before the steps run; until then the
	 * document's own root element is returned.
	 */
	public XML_element getCurrentTransformationResult() {
		return current_dom_result != null ? current_dom_result : document.xml_root_element();
	}
	
	private boolean transformEnabled = true;
	private final ThreadLocal<Boolean> localTransformation;
	
	/**
	 * Both the per-thread flag, which starts true, and the chain-wide flag must be true; otherwise
	 * transform_required returns false.
	 */
	public boolean transformation_enabled() {
		return localTransformation.get() && transformEnabled;
	}
	
	public void transformation_enabled(boolean transformation_enabled) {
		setTransformationEnabled(transformation_enabled, false);
	}
	
	
	/**
	 * With global false only the calling thread is affected, so other threads keep transforming.
	 * The one-argument setter always takes this thread-local path.
	 */
	public void setTransformationEnabled(boolean flag, boolean global) {
		if (global) {
			transformEnabled = flag;
		} else {
			// Set the thread-local value
			localTransformation.set(flag);
		}
	}
	
	
	private boolean current_thread_already_transform() {
		return transforming.get();
	}
	
	private void current_thread_already_transform(boolean flag) {
		transforming.set(flag);
	}
	
	/**
	 * Per-thread flag that starts false; it is read through isTransforming and
	 * current_thread_already_transform.
	 */
	private final ThreadLocal<Boolean> transforming;
	
	private final Managed_context ctx;
	
	private final Abstract_document document;
	
	private final String id;
	
	/**
	 * Static, so every chain instance notifies the same listeners; fire_transform_event splits
	 * them by whether they are Swing_event_listener.
	 */
	private static final Set<Managed_transform_listener> weak_listeners = new Weak_copy_on_write_array_set<>();
	
	private final Managed_xsl_uri_resolver uri_resolver;
	
	/**
	 * True while transform_impl runs on a model document; checkIllegalAccess uses it to reject a
	 * view document during that time.
	 */
	private final ThreadLocal<Boolean> modelTransform = ThreadLocal.withInitial(() -> false);

	/**
	 * @param document the input document that will be fed when transform occurs, document is never null
	 */
	public Managed_transformation_chain(Abstract_document document) {
		// The id "default" makes transform_required apply its change checks instead of returning
		// true at once.
		this("default", document);
	}

	public Managed_transformation_chain(String id, Abstract_document document) {
		this.id = id;
		this.document = document;
		// The resolver class comes from getDefaultResolver and is instantiated by BeanUtil with
		// the document as argument.
		uri_resolver = BeanUtil.instantiate(Managed_xsl_uri_resolver.getDefaultResolver(), this.document);
		Managed_document md = this.document.model_document();
		// ctx stays null when the document has no model document, and the pre- and post-transform
		// hooks then skip the context calls.
		this.ctx = md != null ? md.assigned_context() : null;
		this.transforming = ThreadLocal.withInitial(() -> false);
		this.localTransformation = ThreadLocal.withInitial(() -> true);
	}
	
	/**
	 * HashMap that logs each put, remove, clear and putAll with the thread name and a stack trace.
	 * Entries are appended to a file by one shared background thread, so the caller does not wait
	 * on file I/O.
	 */
	public class DebugMap<K, V> extends HashMap<K, V> {
		
		private static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();
		private static final String LOG_FILE = "/tmp/debugmap.log";
		
		
		private void logWriteOperation(String operation, Object key, Object value) {
			var threadName = Thread.currentThread().getName();
			// Created on the calling thread so the logged trace shows the code that wrote to the
			// map, not the executor thread.
			var stackTrace = new Exception("Stack trace");
			
			logExecutor.submit(() -> {
				try (PrintWriter out = new PrintWriter(new FileWriter(LOG_FILE, true))) {
					out.printf("[%s] Thread: %s Operation: %s Key: %s Value: %s%n",
							Instant.now(), threadName, operation, key, value);
					stackTrace.printStackTrace(out);
					out.println();
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
		}
		
		@Override
		public V put(K key, V value) {
			logWriteOperation("put", key, value);
			return super.put(key, value);
		}
		
		@Override
		public V remove(Object key) {
			logWriteOperation("remove", key, null);
			return super.remove(key);
		}
		
		@Override
		public void clear() {
			logWriteOperation("clear", null, null);
			super.clear();
		}
		
		@Override
		public void putAll(Map<? extends K, ? extends V> m) {
			logWriteOperation("putAll", null, "size=" + m.size());
			super.putAll(m);
		}
		
		/**
		 * Stops the shared executor after the writes already queued; any later write through any
		 * DebugMap is rejected by the executor.
		 */
		public static void shutdownLogger() {
			logExecutor.shutdown();
		}

	}
	
	/**
	 * Both callbacks do nothing by default, so a listener implements only the one it needs.
	 */
	public static interface Managed_transform_listener extends EventListener {
		default void on_should_transform(Abstract_document document, Map<Object, Object> params) {
		}
		default void on_transformed(Abstract_document document, Map<Object, Object> params) {
		}
	}
	
	/**
	 * Steps in run order. transform_impl calls next() without a check, so the list must hold at
	 * least one element.
	 */
	final List<Transformation_chain_element> transformation_chain = new ArrayList<>();
	
	/**
	 * Checks run in this order: when disabled, false; a non-default id, a missing root, a required
	 * transformation with configuration, force, or any modified step gives true. After that only a
	 * view can still need a run. It needs one when its model's chain would run, when this chain
	 * never ran or ran before the model's chain, or, for a writable non-fixture model, when the
	 * model's transform flag is set. For example, an anchor of 100 here and 250 on the model means
	 * the model changed since, so true.
	 */
	public boolean transform_required(boolean force) {
		Abstract_document doc = getDocument();
		Managed_document model_doc = doc.model_document();
		if (!transformation_enabled()) {
			return false;
		}
		if (!"default".equals(this.id)) {
			return true;
		}
		if (!doc.hasXmlRootElement()) {
			return true;
		}
		if (this.transformation_required() && model_doc.hasConfiguration()) {
			return true;
		}
		if (force) {
			return true;
		}
		if (at_least_one_xsl_modified()) {
			return true;
		}
		if (doc.is_view()) {
			// transform if transformation chain source xml (xml_root_element) has changed 
			var model_doc0 = (Abstract_document) Objects.cast(model_doc);
			boolean transform_required = model_doc0.transformation_chain().transform_required(force);
			
			// transform if input part of transformation data has changed (model_document.xml_root_element or properties)
			long prev_anchor = previous_transformation_anchor();
			boolean preceding_has_changed_data = prev_anchor == -1
					|| prev_anchor < model_doc0.previous_transformation_anchor();
			
			// rw is true for read-only or fixture models, and those skip the transform flag check.
			boolean rw = model_doc.isReadOnly() || model_doc.id().is_fixture();
			if (!rw) {
				// transform if flag is turned on
				boolean flag_turned_on = model_doc0.transform_flag();
				return transform_required || preceding_has_changed_data || flag_turned_on;
			} else {
				return transform_required || preceding_has_changed_data;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * An IOException from checking a step is rethrown unchecked, and transform's catch reports it
	 * through on_error.
	 */
	protected boolean at_least_one_xsl_modified() {
		try {
			for (Transformation_chain_element e : transformation_chain) {
				if (e.wasModified()) {
					return true;
				}
			}
			return false;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * A run is required when either the document or its model document asks for one.
	 */
	protected boolean transformation_required() {
		Abstract_document doc = getDocument();
		Managed_document model_doc = doc.model_document();
		return doc.transformation_required(this) || model_doc.transformation_required(this);
	}
	
	/**
	 * The model document is transformed first, without force, then come the view's storeEnabled
	 * parameter, the advisor, the context or model hook, the document hook and finally the
	 * listeners. The document hook's return value decides whether the steps run.
	 */
	protected boolean on_should_transform(Abstract_document document, boolean force, Map<Object, Object> params) {
		Managed_document model_document = document.model_document();
		model_document.transform(false, params);
		if (document.is_view()) {
			params.put("storeEnabled", model_document.configuration().isStoreEnabled());
		}
		Application.app_advisor().on_pre_transform(document, params);
		if (model_document == document) {
			if (ctx != null) {
				ctx.onPreTransform(this, model_document);
			}
		} else {
			model_document.on_pre_transform(this, document, params, force);
		}
		var result = document.on_pre_transform(this, document, params, force);
		firePreTransform(params);
		return result;
	}
	
	/**
	 * A model document gets its mandatory-field and reference checks against the new root before
	 * the hooks run. Afterwards the hash generator is reset for the next run, the view and model
	 * histories are cleared and the document's parameters are emptied.
	 */
	protected void on_post_transform(Abstract_document document, boolean force, boolean transformed, Map<Object, Object> params) {
		Managed_document model_document = document.model_document();
		
		if (document == model_document) {
			Managed_document model_doc0 = (Managed_document) document;
			model_doc0.checkMandatoryFields(model_document.xml_root_element());
				model_doc0.setIncompleteReferences(model_document.xml_root_element());
			if (ctx != null) {
				ctx.onPostTransform(this, model_doc0);
			}
		}
		document.on_post_transform(this, document, params);
		if (document != model_document) {
			model_document.on_post_transform(this, document, params);
		}
		this.receivingHashGenerator.reset();
		if (document.is_view()) {
			Managed_ui_document mf = (Managed_ui_document) document;
			document.model_document().clearHistory();
			mf.clearHistory();
		}
		// emplace_parameters already copied these parameters into the run's map, so clearing them
		// here means each set is used for a single run.
		document.getParameters().clear();
	}
	
	private final void checkIllegalAccess(Abstract_document model_document) throws IllegalAccessException {
		if (modelTransform.get() && model_document.is_view()) {
			throw new IllegalAccessException("transforming view document during model transformation is forbidden");
		}
	}

	/**
	 * Each putAll overrides the one before it: document properties, then model properties, then
	 * document parameters, then the fixed id keys. Any failure, including one from building the
	 * id, is wrapped in a RuntimeException.
	 */
	private Map<Object, Object> emplace_parameters(Abstract_document model_document, Map<Object, Object> params) {
		try {
			Managed_document_id managed_document_id = new 
					Managed_document_id(model_document.getId());
			String relativeId = managed_document_id.relative_id();
			String fullId = managed_document_id.absolute_id();
			String documentId = managed_document_id.document_id();
			String base64Id = StringUtil.base64_encode(relativeId);
			
			params.putAll(model_document.getProperties());
			params.putAll(model_document.model_document().getProperties());
			params.putAll(model_document.getParameters());
			
			params.put("id", fullId);
			params.put("base64_id", base64Id);
			params.put("document_id", documentId);
			params.put("relativeId", relativeId);
			params.put("readOnly", model_document.model_document().id().is_fixture());
			return params;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null when the pre-transform hook declines or any step throws; on failure the
	 * document's root element is set back to what it was before the run.
	 */
	private Transformation_scope transform_impl(Abstract_document model_document, boolean force, Map<Object, Object> params) {
		modelTransform.set(model_document.is_model());
		XML_element last_good_markup = model_document.xml_root_element();
		try {
			checkIllegalAccess(model_document);
			if (!on_should_transform(model_document, force, params)) {
				return null;
			}
			this.current_dom_result = getXmlInputDocument();
			
			// Folds the steps: with steps A, B and C the function is C.compose(B.compose(A)), so A
			// runs first on the scope and C runs last.
			Iterator<Transformation_chain_element> cs = transformation_chain.iterator();
			Transformation_chain_element last = cs.next();
			Function<Transformation_scope, Transformation_scope> current = last;
			while (cs.hasNext()) {
				last = cs.next();
				current = last.compose(current);
			}
			// Only the final step is told the document's XML type, because its output becomes the
			// result.
			last.document_result_type(model_document.getXmlDocumentType());
			Transformation_scope scope = new Transformation_scope(model_document, getXmlInputDocument(), 
					params, getOutputResolver(), uri_resolver(), receivingHashGenerator, this);
			scope = current.apply(scope);
			return scope;
		} catch (Throwable e) {
			Assert.debug("transformation failed for %s", model_document);
			on_error(e);
			model_document.xml_root_element(last_good_markup);
			return null;
		} finally {
			// Runs on success, decline and failure alike, so the anchor moves forward and both
			// flags are reset every time.
			previous_transformation_anchor(System.currentTimeMillis());
			model_document.transform_flag(false);
			modelTransform.set(false);
		}
	}

	protected Managed_transformation_chain previous_transformation_anchor(long anchor) {
		previous_transformation_anchor = anchor;
		return this;
	}

	public Managed_transformation_chain addXslStylesheetToTransformationChain(Managed_stylesheet xsl_stylesheet) {
		return add(new Xsl_transformation_chain_element(xsl_stylesheet));
	}

	/**
	 * The index follows List.add(int, E); an index out of range throws IndexOutOfBoundsException.
	 */
	public Managed_transformation_chain add(int ix, Transformation_chain_element xsl_stylesheet) {
		transformation_chain.add(ix, xsl_stylesheet);
		return this;
	}

	public Managed_transformation_chain add(Transformation_chain_element xsl_stylesheet) {
		transformation_chain.add(xsl_stylesheet);
		return this;
	}

	public Managed_transformation_chain remove(int ix) {
		transformation_chain.remove(ix);
		return this;
	}

	/**
	 * @return output resolver abstraction
	 */
	public Managed_xsl_output_resolver getOutputResolver() {
		return Managed_xsl_output_resolver.get(getXmlInputDocument());
	}

	/**
	 * 
	 * @param xml
	 * @param xsl
	 * @param map
	 * @return the transformed document
	 */
	public XmlDocument transform(Document xml, Managed_stylesheet xsl, Map<Object, Object> map)
			throws XSLException {
		return xml.transform(xsl, XmlDocument.class, uri_resolver(), getOutputResolver(), map);
	}
	
	private static boolean hasHistory(Abstract_document model_document) {
		return model_document.hasHistory();
	}
	
	@Deprecated
	public Managed_xsl_uri_resolver getURIResolver() {
		return uri_resolver();
	}
	
	/**
	 * Reads the model document's root, so a view's chain works on its model's XML.
	 */
	private XmlDocument getXmlInputDocument() {
		XML_element doc_root = document.model_document().xml_root_element();
		if (doc_root == null) {
			return EMPTY_XML_DOCUMENT;
		} else {
			return doc_root.owner_document();
		}
	}
	
	public Abstract_document getDocument() {
		return document;
	}
	

	/**
	 * 
	 * @param params
	 * @return true if DOM tree has been modified, false otherwise
	 */
	public final boolean transform(Map<Object, Object> params) {
		// Not forced, so transform_required decides whether anything runs.
		return this.transform(getDocument(), false, params);
	}

	/**
	 * 
	 * @param force force the launch of the transformation chain even if it might seem not
	 * 		  required
	 * @param params
	 */
	public final boolean transform(boolean force, Map<Object, Object> params) {
		return this.transform(getDocument(), force, params);
	}
	
	/**
	 * Sets the anchor to 0 rather than -1, so a view compares it with its model's anchor instead
	 * of treating the chain as never run.
	 */
	public void reset() {
		previous_transformation_anchor = 0;
	}
	
	protected void on_error(Throwable t) {
		last_exception = t;
		Error_support.report(t);
	}
	
	/**
	 * Anchors from the last run: the hash of the parameter map and the markup hash, both -1 until
	 * a run stores them.
	 */
	long params_anchor = -1;
	long markup_anchor = -1;
	
	/**
	 * Depth of nested transform calls on this thread, shared by all chains.
	 */
	private static final ThreadLocal<Integer> THREAD_TRANSFORMATION_STACK = ThreadLocal.withInitial(() -> 0);
	
	/**
	 * Returns true only when the steps produced a result whose hash differs from the stored markup
	 * anchor, or both anchors are -1; that result's root then replaces the document's root. For
	 * example, with a stored anchor of 42, a run hashing to 42 merges nothing and returns false,
	 * while one hashing to 57 merges and returns true. Exceptions go to on_error and give false.
	 */
	private boolean transform(Abstract_document document, boolean force, Map<Object, Object> params) {
		Managed_document model_document = document.model_document();
		// Later puts override earlier ones: caller parameters, then document defaults, then entity
		// name and configuration path.
		Map<Object, Object> params0 = Collections.synchronizedMap(new HashMap<>());
		params0.putAll(params);
		params0.putAll(document.default_parameters());
		params0.put("entity_name", model_document.configuration().entity_base_name());
		params0.put("configuration_path", model_document.configuration().getConfigFileName());
		long markup_anchor0 = markup_anchor;
		boolean transformed = false;
		boolean added = false;
		long params_anchor0 = -1;
		// Get the current transformation stack depth
		int currentStackDepth = THREAD_TRANSFORMATION_STACK.get();


		// Prevent re-entrant transformations for the same document unless it's a new call chain
		if (currentStackDepth > 0 && active.contains(document)) {
			return false; // Return immediately if the document transformation is already in progress
		}

        try {
			// Increment transformation stack depth
			THREAD_TRANSFORMATION_STACK.set(currentStackDepth + 1);

			emplace_parameters(document, params0);
			
			// Taken after the id keys are added, and stored even when no transformation runs.
			params_anchor0 = params0.hashCode();
			if (!this.transform_required(force)) {
				return false;
			} else {
				this.is_transforming = true;
				// Mark this document as active to prevent recursive transformation
				added = active.add(document);
				// The lock is held across the run, the merge and the post hook, and the inner
				// finally releases it even if they throw.
				model_document.write_lock();
				try {
					if (!model_document.is_rich()) {
						throw new IllegalArgumentException("call Managed_document::turn_into_rich first");
					}
					final Transformation_scope final_document = transform_impl(document, force, params0);
					// A view keeps hash_code and a model keeps content_code. A null result keeps
					// the stored anchor, so nothing counts as changed.
					markup_anchor0 = receivingHashGenerator.hash_code;
					if (document.is_model()) {
						markup_anchor0 = receivingHashGenerator.content_code;
					}
					if (final_document == null) {
						markup_anchor0 = this.markup_anchor;
					}
					// first_time matters only when a result exists; then two -1 anchors force a
					// merge.
					boolean first_time = this.markup_anchor == -1 && markup_anchor0 == -1;
					boolean markup_has_changed = final_document != null && (this.markup_anchor != markup_anchor0 || first_time);
					transformed = markup_has_changed;
					if (markup_has_changed && final_document != null) {
						merge(document, final_document.document.getRootElement());
					}
					document.transform_flag(false);
					on_post_transform(document, force, markup_has_changed, params0);
				} finally {
					model_document.write_unlock();
				}
				// Listeners get this chain's own document, which can differ from the document
				// passed in.
				firePostTransform(this.document, params0);
			}
		} catch (Exception ex) {
			on_error(ex);
		} finally {
			// If the run failed before the hashes were taken, the markup anchor stays as it was
			// and the parameter anchor becomes -1.
			this.params_anchor = params_anchor0;
			this.markup_anchor = markup_anchor0;
			if (added) {
				active.remove(document);
			}
			this.is_transforming  = false;
			model_document.transform_flag(false);
			// Math.max keeps the depth from going below zero.
			THREAD_TRANSFORMATION_STACK.set(Math.max(0, THREAD_TRANSFORMATION_STACK.get() - 1)); // Decrement the transformation stack depth
		}
		return transformed;
    }
	
	private void merge(Abstract_document input_document, XML_element result) {
		input_document.xml_root_element(result);
	}
	
	private void firePreTransform(Map<Object, Object> params) {
		fire_transform_event(true, getDocument(), params);
	}
	
	/**
	 * Non-Swing listeners run at once on the calling thread. Swing ones are collected first and
	 * run later through dispatch_to_edt. Each batch logs a warning when its stopwatch reports it
	 * as slow.
	 */
	private void fire_transform_event(boolean preTransform, Abstract_document document0, Map<Object, Object> params) {
		// Fire non-Swing_event_listener listeners
		Stopwatch sw = Stopwatch.emplace_started();
		List<Managed_transform_listener> swing_listeners = weak_listeners.stream()
				.filter(x -> x instanceof Swing_event_listener)
				.collect(Collectors.toList());
		for (Managed_transform_listener l : weak_listeners.stream()
				.filter(x -> !(x instanceof Swing_event_listener))
				.collect(Collectors.toList())) {
			if (preTransform) {
				l.on_should_transform(document0, params);
			} else {
				l.on_transformed(document0, params);
			}
		}
		if (sw.is_slow()) {
			SystemUtil.logger.warning("Managed_transformation_chain::fire_transform_event(1)" + sw);
		}
		if (!swing_listeners.isEmpty()) {
			Swing.dispatch_to_edt(() -> {
				Stopwatch sw1 = Stopwatch.emplace_started();
				// Fire Swing_event_listener listeners on EDT
				for (Managed_transform_listener l : swing_listeners) {
					if (preTransform) {
						l.on_should_transform(document0, params);
					} else {
						l.on_transformed(document0, params);
					}
				}
				if (sw1.is_slow()) {
					SystemUtil.logger.warning("Managed_transformation_chain::fire_transform_event(2)" + sw1);
				}
			});
		}
	}
	
	private void firePostTransform(Abstract_document document0, Map<Object, Object> params) {
		fire_transform_event(false, document0, params);
	} 
	
	Throwable last_exception;
	private volatile boolean is_transforming = false;
	
	/**
	 * Holds the last error passed to on_error; a later successful run does not clear it.
	 */
	public Throwable last_exception() {
		return last_exception;
	}
	
	protected final void dispose() {
		
	}
	
	public static void install_listener(Managed_transform_listener l) {
		weak_listeners.add(l);
	}
	
	public static void remove_listener(Managed_transform_listener l) {
		weak_listeners.remove(l);
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the id, so two chains over different documents with the same
		// id are equal.
		if (obj instanceof Managed_transformation_chain) {
			return this.id.equals(((Managed_transformation_chain) obj).getId());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
	
	@Override
	public String toString() {
		return id;
	}

}
