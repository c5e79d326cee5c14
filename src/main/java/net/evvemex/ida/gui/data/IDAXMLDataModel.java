/*
 * Table model over XML records picked by a row XPath. The source is a given element, the managed
 * document's root element, or data named by an app:, file:, cache: or cachefile: URI. refresh
 * resolves that source through IDACache or the application's file cache, sets the row XPath, drops
 * cached records and notifies listeners. It re-runs when the path changes, when the listened-to
 * document reports its own transformation, and when a watched file or cache entry changes. Records
 * resolve ids that look like XML file paths to managed documents.
 */
package net.evvemex.ida.gui.data;

import fad.app.impl.Application;
import fad.oldcache.Cache;
import fad.oldcache.CacheElement;
import fad.oldcache.CacheListener;
import fad.swingXt.binding.data.DOMTabularDataModel;
import fad.swingXt.binding.data.Data_model;
import fad.swingXt.binding.data.ID;
import fad.util.Assert;
import fad.util.OldFileListener;
import fad.util.OldFileMonitor;
import fad.util.Stopwatch;
import fad.util.StringUtil;
import fad.util.SystemUtil;
import fad.xml.IDACache;
import fad.xml.dom.Document;
import fad.xml.dom.Node;

import fusion.lang.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.Map;

import javax.xml.transform.dom.DOMResult;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_transformation_chain;

import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyNodeImpl;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XmlDocument;
import ixrerix.jaxp.JAXP_node;
import ixrerix.saxon.Tiny_document;

@Deprecated
public class IDAXMLDataModel extends DOMTabularDataModel implements
		Managed_transformation_chain.Managed_transform_listener {

	/**
	 * When set, refresh uses this element instead of the document root.
	 */
	private XML_element source;
	private final Managed_document document;
	private boolean decryption = false;
	private String path;
	private String sourceURI;

	/**
	 * Name looked up under a cache: URI; it is replaced by the document-qualified key when the
	 * plain name is not in the data cache.
	 */
	private String cacheKey;

	/**
	 * Absolute path taken from a file: URI; Handler compares changed files and cache keys against
	 * it.
	 */
	private String cacheId;

	private final boolean dataTransformed = false;

	private final Handler handler = new Handler();

	private final OldFileMonitor fileMonitor = new OldFileMonitor();

	/**
	 * Shared by all records: once any record fails to yield a document for a non-empty id,
	 * getDomainObject returns null for every record of this model.
	 */
	private boolean noDomainObject = false;

	/**
	 * Raw object last loaded from an app: URI. refresh skips rebuilding when the cache returns
	 * this same object, and is_same compares models by it.
	 */
	private Object data;

	public IDAXMLDataModel(Managed_document document) {
		this(document, (String) null);
	}

	public IDAXMLDataModel(Managed_document document, String xpath_to_records) {
		this.document = document;
		path = xpath_to_records;

		init();
	}

	public IDAXMLDataModel(Managed_document document, XML_element source) {
		super(source);
		this.source = source;
		this.document = document;

		init();
	}

	public IDAXMLDataModel(String sourceURI, Managed_document document) {
		source = document.xml_root_element();
		this.document = document;
		this.sourceURI = sourceURI;

		init();

		// No row path is set yet, so refresh returns at once; data loads once setPath supplies
		// one.
		refresh();
	}

	public IDAXMLDataModel(String sourceURI, String rowPath) {
		super();
		throw new UnsupportedOperationException("feature is currently not supported");
	}

	@Override
	public Record createRecord(int indx) {
		return new IDADOMRecord(indx);
	}

	private void init() {
		try {
			if (document != null && document instanceof Managed_document) {
				document.install_listener(this);
			}

			fileMonitor.addListener(handler);
			URI uri = null;

			if (sourceURI != null) {
				// Spaces are encoded so the URI parses, e.g. file:/my data/a.xml becomes
				// file:/my%20data/a.xml; refresh reuses the encoded string.
				sourceURI = sourceURI.replace(" ", "%20");
				uri = new URI(sourceURI);
			}

			if (uri != null && "file".equals(uri.getScheme())) {
				String filePath = uri.getSchemeSpecificPart();

				if (new File(filePath).isAbsolute()) {
					cacheId = filePath;

					IDACache.getDataCache().addCacheListener(handler);
				}
			}
		}

		catch (Exception e) {
			Assert.debug(e);
		}
	}

	@Override
	public Record getRecord(ID id) {
		if ("".equals(id)) return null;

		// linear search, records match on the part of the id before the first dot
		for (Record rec : this) {
			// Only the part before the first dot is compared, so a requested id a.v2 returns the
			// first record whose id is a.v1; an id without dots is compared whole.
			final String[] record_id_parts = rec.getId().toString().split("\\.");
			final String[] id_parts = id.toString().split("\\.");

			if (record_id_parts.length > 0 && id_parts.length > 0 && record_id_parts[0].equals(id_parts[0])) return rec;
		}

		return super.getRecord(id);
	}

	public void setDecryptionEnabled(boolean useDecryption) {
		decryption = useDecryption;
	}

	public void on_should_transform(Abstract_document context, Map<Object, Object> params) {
	}

	public void on_transformed(Abstract_document context, Map<Object, Object> output) {
		if (context.is_model() && context == document) {
			refresh();
		}

		else if (context.is_view() && context.model_document() == document) {
		}
	}

	private void refresh() {

		Stopwatch stopwatch = Stopwatch.emplace_started();
		if (path == null) return;

		try {
			Object check_for_changes = null;
			Tiny_document model = null;

			if (source != null) {
				check_for_changes = source;
			} else {
				check_for_changes = document;
			}

			URI uri = null;

			if (sourceURI != null) {
				uri = new URI(sourceURI);
			}

			if (uri != null && "app".equals(uri.getScheme())) {
				// app: paths are relative to the user's local application data folder. The source
				// is replaced only when the cache hands back a different object than last time.
				File localAppData = Application.app_advisor().getUserData().getLocalAppData();
				File file = new File(localAppData, uri.getSchemeSpecificPart());

				Object data_source = IDACache.getDataByFilename(file.getAbsolutePath(), false, true);

				if (data_source != data && data_source instanceof TinyDocumentImpl) {
					model = new Tiny_document((TinyDocumentImpl) data_source);
					setSource(model);
					data = data_source;
				}
			}

			else if (uri != null && "file".equals(uri.getScheme())) {
				// file: data is read with the decryption setting. A Saxon tiny tree is first
				// wrapped as a Document, so the Node check below installs it.
				Object data_source = IDACache.getDataByFilename(uri.getSchemeSpecificPart(), decryption, true);

				if (data_source instanceof TinyDocumentImpl) {
					model = new Tiny_document((TinyDocumentImpl) data_source);
					data_source = new Document(model);
				}

				if (data_source instanceof Node) {
					setSource(((Node) data_source).getImplementation());
				}

			}

			else if (uri != null && "cache".equals(uri.getScheme())) {
				// cache:name:rest uses only the name part. When the data cache has nothing under
				// that name, the key is rebuilt from the document id, a dash and the name, and
				// looked up in the document's task result cache.
				String[] parts = StringUtil.split(uri.getSchemeSpecificPart(), ":");
				// get value from the cache
				if (parts.length > 0) {
					cacheKey = parts[0];
					Object data_source = IDACache.getDataByName(cacheKey);

					if (data_source == null) {
						cacheKey = Strings.join(document.getId(), "-", cacheKey);
						// NOTE: task results are cached in the cache owned by the document
						data_source = IDACache.getTaskResultCache(document).getValue(cacheKey);
					}

					if (data_source instanceof Node) {
						setSource(((Node) data_source).getImplementation());
					}

					else if (data_source instanceof byte[]) {
						setSource(new Document(new ByteArrayInputStream((byte[]) data_source)).getImplementation());
					}

					else if (data_source instanceof TinyNodeImpl) {
						// A tiny node is turned into a Tiny_document over its root, which the
						// separate check below then installs.
						TinyDocumentImpl tdi = (TinyDocumentImpl) ((TinyNodeImpl) data_source).getRoot();
						data_source = new Tiny_document(tdi);
					}

					else if (data_source instanceof DOMResult) {
						DOMResult result = (DOMResult) data_source;

						setSource((XmlDocument) JAXP_node.wrap(result.getNode()));
					}

					// Kept as its own if rather than an else branch, so a document produced just
					// above is also installed.
					if (data_source instanceof Tiny_document) {
						model = (Tiny_document) data_source;

						setSource(new Document(model).getImplementation());
					}
				}
			}

			else if (uri != null && "cachefile".equals(uri.getScheme())) {
				String fname = uri.getSchemeSpecificPart();

				setSource(Application.app_advisor().getFileCache(fname).getImplementation());
			}

			else if (source != null) {

				setSource(source);
				// Hash of the serialized source, compared by is_same when neither model holds raw
				// data.
				current_hash_code = data_hash_code();
			}

			setRowXPath(path);

			if (source == null) {
				setSource(document.xml_root_element());
				current_hash_code = data_hash_code();
			}

			// Cached records refer to the old source, so they are dropped before listeners are
			// told.
			clearRecordCache();
			fireDataModelChanged();
		}

		catch (Exception e) {
			// Failures are only logged together with the path; the model keeps whatever source it
			// had.
			Assert.debug(path);
			Assert.debug(e);
		} finally {

			if (stopwatch.is_slow()) {
				SystemUtil.logger.warning(String.format("IDAXMLDataModal::refresh(%s)", sourceURI) + stopwatch);
			}

		}
	}

	@Override
	public boolean is_same(Data_model another) {
		// Two models without raw data match when their serialized-source hashes agree; otherwise
		// they match only when they hold the same raw object.
		if (another != null && ((IDAXMLDataModel) another).data == null && data == null) {
			int hashCode = ((IDAXMLDataModel) another).current_hash_code;
			return current_hash_code == hashCode;
		} else if (another != null && ((IDAXMLDataModel) another).data == data) {
			return true;
		}

		return false;
	}

	private int data_hash_code(XML_node node) {
		return node.serialize().hashCode();
	}

	private int data_hash_code() {

		if (getDomainData() instanceof XML_node) return data_hash_code((XML_node) getDomainData());
		return 0;
	}

	int current_hash_code;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;

		refresh();
	}

	public String getDataAsJSON(String labelPath, String filter) {
		String json = "";
		// Filter terms are split on single spaces and matched case-insensitively, and every term
		// must occur in the label. An empty filter yields one empty term, which every label
		// contains, so all records are returned.
		String[] terms = filter.toLowerCase().split(" ");
		int count = getRecordCount();

		for (int i = 0; i < count; i++) {
			Record rec = getRecord(i);
			String label = ((XML_element) rec.getData()).xpath_text(labelPath);
			String lowerLabel = label.toLowerCase();
			boolean matches = true;

			// every filter term has to occur in the label
			for (int k = 0; k < terms.length; k++) {
				if (!lowerLabel.contains(terms[k])) {
					matches = false;
					break;
				}
			}

			if (matches) {
				String id = rec.getId().toString();
				if (json.length() > 0) json = json.concat(",");
				json = json.concat("{\"id\":\"" + escapeJSON(id) + "\", \"label\":\"" + escapeJSON(label) + "\"}");
			}
		}

		return "[" + json + "]";
	}

	private static String escapeJSON(String value) {
		String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
		StringBuilder sb = new StringBuilder(escaped.length());
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Refreshes the model when the watched file changes, or when a cache entry keyed by the same
	 * absolute path is put or updated; removals are ignored.
	 */
	private class Handler implements CacheListener, OldFileListener {

		public void fileChanged(File file) {
			if (new File(cacheId).equals(file)) refresh();
		}

		public void elementPut(Cache cache, CacheElement element) {
			if (new File(cacheId).getAbsolutePath().equals(new File(element.getKey().toString()).getAbsolutePath())) refresh();
		}

		public void elementRemoved(Cache cache, CacheElement element) {
		}

		public void elementUpdated(Cache cache, CacheElement element) {
			if (new File(cacheId).getAbsolutePath().equals(new File(element.getKey().toString()).getAbsolutePath())) refresh();
		}
	}

	private class IDADOMRecord extends DOMRecord {

		public IDADOMRecord(int indx) {
			super(indx);
		}

		@Override
		public Object getValue(String field) {
			// A resolved managed document answers through selectValue. Any other domain object
			// gives null, and errors fall back to the DOM value.
			Object mo = getDomainObject();

			if (mo == null) return super.getValue(field);

			try {

				if (!(mo instanceof Managed_document)) return null;

				return ((Managed_document) mo).selectValue(field);
			} catch (Throwable tw) {
				return super.getValue(field);
			}
		}

		@Override
		public Class getDomainObjectClass() {
			ID id = getId();

			if (Strings.isEmpty(id.toString())) return null;

			if (isValidId(id.toString())) try {
				Managed_document doc = Managed_document.load(id.toString());
				if (doc == null) return null;
				return doc.configuration().getImplementationClass();
			} catch (Throwable ie) {
				return null;
			}
			else return null;

		}

		private boolean isValidId(String id) {
			// For example docs/a.xml passes, while a.xml (no slash) and docs/a.txt do not.
			return id.lastIndexOf("/") > -1 && id.endsWith(".xml");
		}

		@Override
		public Object getDomainObject() {

			if (noDomainObject == false) {
				ID id = getId();

				// A failed load, or an id that is not an XML path, sets the shared flag, so later
				// calls skip loading.
				if (!Strings.nullToEmpty(id).isEmpty()) {
					try {
						if (isValidId(id.toString())) return Managed_document.load(id.toString());
					} catch (Throwable ie) {
						Assert.debug(ie);
					}

					noDomainObject = true;
				}
			}

			return null;
		}

	}
}
