package managed_data;

import fad.collection.Advanced_hash_set;
import fad.swingXt.binding.data.ID;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.io.Files;

import fusion.lang.Strings;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * A Managed_document_id is an Id generated from a file resource locator. In addition to
 * the file-name (and path of course) the Managed_document_id may carry additional <br>
 * information about the location of the resource: the protocol component, the base-uri and the xt-portion of the file-name.
 * <p>
 * The path/uri "dbdrive://&lt;server&gt;/db/ima/Product/Online/item-123.xt"<br>
 * may disassembled into the fields:
 * <ul>
 * <li>uri components<br>
 * &nbsp;&nbsp;protocol: dbdrive<br>
 * &nbsp;&nbsp;server: &lt;server&gt;
 * <li>file name
 * <ul>
 * <li>basedir: /db/ima<br>
 * <li>entity-name: Product<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - the first path-component after the ima-driectory<br>
 * <li>path: /Online/
 * &nbsp;&nbsp;&nbsp;&nbsp; This is generally a secondary classification below the class-name<br>
 * <li>id: item-123<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; - the last component of the document-id<br>
 * <li>xt: the part following the right-most dot
 * </ul>
 * </ul>
 */
public class Managed_document_id implements Serializable, ID, Advanced_hash_set.Unique_item {

	/**
	 * Values of type. The temporary kind 2 has no constant; it is written as a literal in the
	 * temporary constructors and in isTemporary().
	 */
	private transient static final short FILE_TYPE = 1;
	private transient static final short NORMAL_TYPE = 0;
	private static final transient Pattern pattern;
	/**
	 * We count the generated instances of MnDocumentId
	 */
	private static transient long generations = 0;
	/**
	 * The persistent store this id belongs to.
	 */
	private transient Persistent_store persistent_store;
	private final String prefix;
	/**
	 * The kind of id: 0 for a normal id, 1 for a file id, 2 for a temporary id.
	 */
	private final short type;

    @Override
    public ID id() {
        return this;
    }

    /**
	 * The project/entity-class of the id. Often it is parsed and possibly derived from the filename-component of the
	 * (d)db-access-url.
	 * <p>
	 * Note: it is either taken from path-component of the (d)db-access-url, if present or as an encoded top level
	 * "directory/folder" of the (d)db-url/-path.
	 */
	private final String entity_name;
	/**
	 * The parsed path of the db-access-url.
	 */
	private final String path;
	/**
	 * The extension from the db-access-url.
	 */
	private final String xt;
	/**
	 * The id component of the file-name in the accessing url.
	 */
	private final String id;
	/**
	 * An "original" reference-id.
	 */
	String reference_id;
	/**
	 * An entity-name in this list has potential fixtures.
	 */
	static Set<String> fixture_entity_names;

	/**
	 * Fixed configurations of the well-known configuration documents.
	 */
	private static final Map<Managed_document_id, Managed_configuration> configuration_mapping;

	static {
		// (file:)?([a-zA-Z]+://([a-zA-Z]+):)(:[0-9]+)?)?prefix/potential_project/(grouppath/*)*/id
		// (drop_ext)
		String pat = "^((/+)?(db/+)?(ima/+)?)(?:([A-Za-z0-9]+:?)[\\/\\+])?(([^/]+/+)+)?([a-zA-Z0-9\\+\\-\\_]+)(.([a-zA-Z]+))?$";
		// Groups read by the parsing constructor: 1 the leading prefix of slashes, "db/" and
		// "ima/"; 5 the entity name; 6 the intermediate folders; 8 the id, which holds no dot; 10
		// the extension.
		pattern = Pattern.compile(pat);
		// Membership only marks a potential fixture. is_fixture() still asks the persistent store.
		fixture_entity_names = new HashSet<>();
		fixture_entity_names.add("Class");
		fixture_entity_names.add("Product");
		fixture_entity_names.add("Supplier");
		fixture_entity_names.add("Release");
		fixture_entity_names.add("Paper");
		fixture_entity_names.add("Assetgroup");
		fixture_entity_names.add("Risk");
		fixture_entity_names.add("Stage");
		fixture_entity_names.add("Template");
		// setup the configuration for some Ids.xt
		configuration_mapping = new HashMap<>();
		// This must run after pattern is compiled, because the string constructor matches against
		// it. A failing id is only passed to Assert.debug, so the entries after it stay unmapped
		// and configuration() falls back to forName.
		try {
			Managed_configuration config;
			config = Managed_configuration.config_by_path("evvemex/ima/config/rss/1.1/config.xml");
			Managed_document_id id;
			id = new Managed_document_id("/db/ima/Config/RSS.xml");
			configuration_mapping.put(id, config);
			config = Managed_configuration.config_by_path("evvemex/ima/config/1.1/config.xml");
			id = new Managed_document_id("/db/ima/Config/config.xml");
			configuration_mapping.put(id, config);
			config = Managed_configuration.config_by_path("evvemex/ima/config/customize/1.1/config.xml");
			id = new Managed_document_id("/db/ima/Config/customize.xml");
			configuration_mapping.put(id, config);
			config = Managed_configuration.config_by_path("evvemex/ima/config/view/1.1/config.xml");
			id = new Managed_document_id("/db/ima/Config/view.xml");
			configuration_mapping.put(id, config);
		} catch (Invalid_document_id_error ex) {
			Assert.debug(ex);
		}
	}

	/**
	 * An indicator whether this document must be inserted in the target persistent store. Not
	 * serialized, nor the configuration below (an id is written into the sync adapter's logs):
	 * an id read back has neither yet.
	 */
	private transient Optional<Boolean> insertion_required = Optional.empty();
	/**
	 * The point in time when the insertion flag was set.<br> It provides a possibility to refresh the insertion flag
	 * for synchronizing buffered store, faked entity-managers or other multi-store technologies.
	 */
	private long insertion_required_anchor = -1;
	/**
	 * Cached result of is_fixture().
	 */
	protected Boolean fixture;

	/**
	 * Create a temporary id below "/db/ima/"; an extension in the id is dropped and "xml" is used instead.
	 *
	 * @param entity_name The projectname/entityptype-name.
	 * @param path        The sub-path/group below the entity.
	 * @param id          The document-id/long-filename of the document.
	 */
	public Managed_document_id(String entity_name, String path, String id) {
		// Temporary id (type 2). Everything after the last dot is dropped and "xml" is used, e.g.
		// "report.v2.txt" becomes id "report.v2", file name "report.v2.xml".
		this.prefix = "/db/ima/";
		this.entity_name = entity_name;
		this.path = path;
		int xt_start = id.lastIndexOf(".");
		if (xt_start >= 0) {
			id = id.substring(0, xt_start);
		}
		this.type = 2;
		this.id = id;
		this.xt = "xml";
		// This must stay last, since absolute_id() reads every field set above.
		reference_id = absolute_id();
	}

	/**
	 * Stamps the flag with the store's current modification anchor so that insertion_required()
	 * can tell when it is stale.
	 */
	protected void insertion_required(boolean flag) {
		insertion_required = Optional.of(flag);
		insertion_required_anchor = persistent_store().modification_anchor();
	}

	/**
	 * The actual persistent store will be tested for the flag. <p> It only proves the necessity of insertion *if* the
	 * document wasn't already inserted.
	 */
	public boolean insertion_required() throws Managed_exception {
		// With no store assigned yet, the answer is false and no store is resolved.
		if (persistent_store == null)
			return false;
		// The cached flag is reused only while its anchor is not older than the store's
		// modification anchor. Otherwise the store is asked again and the answer is re-stamped.
		if (insertion_required != null && insertion_required.isPresent() &&
				insertion_required_anchor 
			>= persistent_store()
						.modification_anchor())
			return insertion_required.get();
		insertion_required(
				persistent_store().insertion_required(this));
		return insertion_required.get();
	}

	public static long getMnDocumentIdCount() {
		return generations;
	}

	/**
	 * Create a MnDocumentId based on an id in source form.
	 *
	 * @param id_sequence reference_id
	 * @throws Invalid_document_id_error For invalid ids.
	 */
	public Managed_document_id(String id_sequence) throws Invalid_document_id_error {

		Stopwatch.emplace_started();

		String protocol = null;
		String identifier = id_sequence;

		// A colon at index 0 or 1, such as a drive letter, does not start a protocol. Example:
		// "file:/db/ima/Product/a.xml" gives protocol "file" and identifier
		// "/db/ima/Product/a.xml".
		int p_div = id_sequence.indexOf(':');
		reference_id = id_sequence;
		if (p_div > 1) {
			Matcher matcher = Pattern.compile("(^([a-zA-Z]+):(?://[^/]*)?)?(\\/.*)")
									 .matcher(id_sequence);
			if (matcher.find()) {
				protocol = matcher.group(2);
				identifier = matcher.group(3);
			}
		}
		// Only the file protocol (any case) changes the kind. Any other protocol is dropped and
		// the id is normal.
		type = ("file".equalsIgnoreCase(protocol) ? FILE_TYPE : NORMAL_TYPE);
		Matcher matcher = pattern.matcher(identifier);

		if (matcher.find()) {
			id = matcher.group(8);
			switch (type) {
				// For file ids the entity name comes from the id, passed through
				// Strings.capitalize, not from a directory. The directory in group 5 is kept in
				// path instead.
				case FILE_TYPE:
					int entity_name_end = id.indexOf(".");
					entity_name = Strings
							.capitalize(entity_name_end > -1 ? id.substring(0, entity_name_end) : id);
					break;
				default:
					entity_name = matcher.group(5);
					break;
			}
			String prefix_group = matcher.group(1);
			// A prefix that is missing, empty or a single character such as "/" becomes
			// "/db/ima/".
			prefix = Strings.nullToEmpty(prefix_group).length() <= 1 ? "/db/ima/" : prefix_group;
			String path_group = matcher.group(6);
			String entity_part = Files.addPrecedingSeparator(
							matcher.group(1), '/')
						+ (matcher.group(5) != null ?
							matcher.group(5) + "/" : "");
			String path_comp = type == FILE_TYPE ? entity_part + (path_group != null ?
					path_group : "") : matcher.group(6);
			// path gets a trailing '/' when folders were matched. Without them it stays null, and
			// path() reports "".
			path = path_comp != null ?
					Files.addTrailingSeparator(path_comp, '/') : path_comp;
			xt = matcher.group(10);
			// This runs only after every final field is set. Normal ids need entity name, id and
			// extension; the rebuilt absolute id must then parse as a URI.
			check_valid_id(id_sequence);
			try {
				new URI(absolute_id());
			} catch (URISyntaxException ex) {
				throw new Invalid_document_id_error(this);
			}
			// Only successfully parsed ids are counted.
			generations++;
			return;
		}
		// The error carries the identifier with any protocol already stripped.
		throw new Invalid_document_id_error(identifier);
	}

	private void check_valid_id(String reference_id) throws Invalid_document_id_error {
		String docid = Strings.nullToEmpty(document_id());
		String entity_name = Strings.nullToEmpty(entity_name());
		switch (type) {
			case NORMAL_TYPE:
				if (entity_name.isEmpty() || docid.isEmpty() || xt == null) {
					throw new Invalid_document_id_error(reference_id);
				}
				break;
			case FILE_TYPE:
				break;
			default:
				if (entity_name.isEmpty() || docid.isEmpty() || xt == null) {
					throw new Invalid_document_id_error(reference_id);
				}
				break;
		}
	}

	/**
	 * Create a MNDocumentId based on a combination of a file-name and xt. A document's
	 * id/filename-prefix may be "virtual" for a partitioning base drive prefix.
	 * <p>
	 * The resulting url prefix is "/db/ima"
	 *
	 * @param entity_name The projectname/entityptype-name.
	 * @param path        The sub-path/group below the entity.
	 * @param id          The document-id/long-filename of the document.
	 * @param xt          The document's extension
	 */
	public Managed_document_id(String entity_name, String path, String id, String xt) {
		// The parts are taken as given, with no parsing or validation.
		this("/db/ima/", entity_name, path, id, xt);
	}

	/**
	 * Create a MNDocumentId based on the parts of a (d)url. A document's id/filename-prefix may be "virtual" for a
	 * partitioning base-drive/-driver.
	 *
	 * @param prefix      e.g.: file:/db/ima or dbdrive://servername/db/ima
	 * @param entity_name The projectname/entityptype-name.
	 * @param path        The sub-path/group below the entity.
	 * @param id          The document-id/long-filename of the document.
	 * @param xt          The document's extension
	 */
	public Managed_document_id(String prefix, String entity_name, String path, String id, String xt) {
		this.prefix = prefix;
		this.path = path;
		this.entity_name = entity_name;
		this.id = id;
		this.xt = xt;
		// The kind is always normal here, even for a "file:" prefix, so absolute_id() starts with
		// that prefix.
		type = NORMAL_TYPE;
		++generations;
		reference_id = absolute_id();
	}

	protected boolean potential_fixture() {
		return fixture_entity_names.contains(entity_name());
	}

	public boolean is_fixture() {
		if (fixture == null)
			try {
				// Cached after the first call, false included. Store failures are rethrown
				// unchecked.
				Persistent_store store = potential_fixture() ? persistent_store() : null;
				fixture = store != null && store
						.is_fixture(this);
			} catch (Managed_exception ex) {
				throw new RuntimeException(ex);
			}
		return fixture;
	}

	/**
	 * Returns true if the entity name is "Cache" (ignoring case).
	 *
	 * @return trivial
	 */
	public boolean is_cache() {
		return entity_name.equalsIgnoreCase("Cache");
	}

	/**
	 * Get a MnDocumentId derived from another id.
	 *
	 * @param id An id object of another formalism.
	 * @return The id itself if it already is a Managed_document_id, else a new one.
	 * @throws Invalid_document_id_error For an invalid id.
	 */
	public static Managed_document_id get(ID id) throws Invalid_document_id_error {
		// An existing instance is returned as is. Any other ID is reparsed from its toString().
		if (id instanceof Managed_document_id) {
			return (Managed_document_id) id;
		}
		return get(id.toString());
	}

	/**
	 * Get a MnDocumentId derived from a file.
	 *
	 * @param file A file object.
	 * @return A new Managed_document_id.
	 * @throws Invalid_document_id_error For an invalid id.
	 */
	public static Managed_document_id get(File file) throws Invalid_document_id_error {
		return new Managed_document_id(file);
	}

	/**
	 * A MnDocumentId derived from its string-reprresentation
	 *
	 * @param possible_id_sequence A sequence of characters/a string.
	 * @return A new Managed_document_id.
	 * @throws Invalid_document_id_error
	 */
	public static Managed_document_id get(CharSequence possible_id_sequence) throws Invalid_document_id_error {
		// Trimmed and interned before parsing. Each call still builds a new instance.
		String key = possible_id_sequence.toString().trim().intern();
		return new Managed_document_id(key);
	}

	/**
	 * Generate an id.
	 *
	 * @param uri A valid uri.
	 * @return A new Managed_document_id.
	 * @throws Invalid_document_id_error For invalid ids.
	 */
	public static Managed_document_id get(URI uri) throws Invalid_document_id_error {
		return new Managed_document_id(uri.toASCIIString());
	}

	protected Managed_document_id(File file) throws Invalid_document_id_error {
		// File.toURI() yields "file:/...", so such ids are always of the file kind.
		this(file.toURI().toASCIIString());
	}

	/**
	 * Returns true if this id holds a temporary document.
	 *
	 * @return True for a transient/temporary file id.
	 */
	public boolean isTemporary() {
		return type == 2;
	}

	/**
	 * A temporary id numbered by the counter, e.g. the first is "/db/ima/Untyped/1.xml".
	 */
	public Managed_document_id() {
		this.prefix = "/db/ima/";
		this.path = null;
		this.entity_name = "Untyped";
		this.id = String.valueOf(++generations);
		this.xt = "xml";
		this.type = 2;
		reference_id = absolute_id();
	}

	/**
	 * The document component in the path of (db/d)url sequence.
	 *
	 * @return Trivial.
	 */
	public String path() {
		return Strings.nullToEmpty(path);
	}

	/**
	 * The class that defines <u>type</u>(/-name) of the document represented by this id. This name is often derived
	 * from the (de)URL-path/directory component.
	 *
	 * @return trivial
	 */
	public String entity_name() {
		return entity_name;
	}

	private transient Managed_configuration configuration;

	public Managed_configuration configuration(Managed_configuration configuration) {
		this.configuration = configuration;
		return configuration;
	}

	/**
	 * Precedence: an explicitly set configuration, then the static mapping (looked up by equals),
	 * then forName(entity name). The result is kept in the field.
	 */
	public Managed_configuration configuration() {
		if (configuration == null && (configuration = configuration_mapping.get(
				this))
				== null) {
			String name = entity_name();
			configuration = Managed_configuration.EMPTY_CONFIGURATION;
			if (name != null) {
				configuration = Managed_configuration.forName(name);
			}
		}
		return configuration;
	}

	/**
	 * This is decided by the resolved store, not by type, and it may trigger that resolution.
	 */
	public final boolean is_file_id() {
		return persistent_store() == DirectFilePersistentStore
				.instance();
	}

	@Deprecated
	public void setPersistentStore(Persistent_store store) {
		persistent_store = store;
	}

	/**
	 * The store is resolved once and then kept. Normal ids take the first store registered for
	 * their entity name, else the default store; file ids take the direct file store. Temporary
	 * ids get none, so resolution is retried on each call.
	 */
	public Persistent_store persistent_store() {
		if (persistent_store == null) {
			Managed_context managed_context = Managed_context
					.getDefaultContext();
			Collection<? extends Persistent_store> cl;
			if (type == NORMAL_TYPE) {
				cl = managed_context.getPersistentStores(entity_name());
				if (cl != null
						&& cl.size() > 0) {
					persistent_store = cl.iterator()
										 .next();
					return persistent_store;
				}
				if (hasEntityName()) {
					persistent_store = managed_context
							.getDefaultPersistentStore();
					return persistent_store;
				}
			}
			if (type == FILE_TYPE) {
				persistent_store = DirectFilePersistentStore
						.instance();
				return persistent_store;
			}
		}
		return persistent_store;
	}

	@Override
	public String toString() {
		return absolute_id();
	}

	/**
	 * The longer and main part of a document's filename.
	 *
	 * @return Trivial.
	 */
	public String document_id() {
		return id;
	}

	boolean hasEntityName() {
		return entity_name() != null;
	}

	private boolean hasPathComponent() {
		return path() != null;
	}

	/**
	 * e.g. id "item-123" and extension "xt" give "item-123.xt".
	 */
	public String file_name() {
		return document_id()
				.concat(
						".")
				.concat(xt);
	}

	/**
	 * For normal ids: entity name, '/', then the path, which already ends in '/', e.g.
	 * "Product/Online/". For file ids, only the path.
	 */
	String getFullPath() {
		StringBuilder sb = new StringBuilder();
		if (type != FILE_TYPE && hasEntityName())
			sb.append(entity_name());
		if (type == FILE_TYPE)
			sb.append(
					path());
		else if (hasPathComponent() && hasEntityName())
			sb.append('/')
			  .append(path());
		else if (hasEntityName())
			sb.append(
					'/');
		return sb.toString();
	}

	/**
	 * Like absolute_id() without prefix or protocol, e.g. "Product/Online/item-123.xt".
	 */
	public String relative_id() {
		FastStringBuffer sb = new FastStringBuffer(32);
		if (hasEntityName()) {
			sb.append(entity_name());
			sb.append(
					  "/");
		}
		if (!Strings.isEmpty(path()))
			sb.append(path());
		sb.append(
				file_name());
		return sb.toString();
	}

	/**
	 * Returns a standard document locator/id for this document. <p> The difference to a URL is the obligatory
	 * version-component and a few further restrictions.
	 *
	 * @return An identification of the document - regardless of its current location.
	 */
	public String absolute_id() {
		// Rebuilds the parsed form, e.g. "/db/ima/" + "Product/Online/" + "item-123.xt" gives
		// "/db/ima/Product/Online/item-123.xt". File ids start with "file:" instead of the prefix.
		FastStringBuffer sb = new FastStringBuffer(32);
		if (type == FILE_TYPE) {
			sb.append(
					"file:");
		} else {
			sb.append(
					prefix);
		}
		String full_path = getFullPath();
		if (!Strings.isEmpty(full_path))
			sb.append(full_path);
		sb.append(
				file_name());
		return sb.toString();
	}

	public URI toURI() {
		try {
			return new URI(absolute_id());
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Uses the same three parts as equals.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + entity_name()
				.hashCode();
		result = 31 * result + path()
				.hashCode();
		result = 31 * result + file_name()
				.hashCode();
		return result;
	}

	/**
	 * Orders by the absolute id text, which includes the prefix that equals ignores.
	 */
	@Override
	public int compareTo(ID that) {
		return this == that ?0 : toString()
				.compareTo(
						that.toString());
	}

	/**
	 * Prefix, type and reference_id are not compared, so the keys in configuration_mapping match
	 * ids with any prefix.
	 */
	@Override
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (!(that instanceof Managed_document_id))
			return false;
		Managed_document_id that_id = (Managed_document_id) that;
		return entity_name()
				.equals(
						that_id.entity_name())
				&& path()
				.equals(
						that_id.path())
				&& file_name()
				.equals(
						that_id.file_name());
	}

	public boolean is_valid_managed_document_id() {
		return hasEntityName() && document_id() != null && xt != null;
	}

	public String reference_id() {
		return reference_id;
	}

	/**
	 * Only tests the main pattern, with no protocol stripping or validity check. null gives false.
	 */
	public static boolean looks_like_id(String key) {
		if (key == null)
			return false;
		return pattern.matcher(
				key)
					  .find();
	}

}
