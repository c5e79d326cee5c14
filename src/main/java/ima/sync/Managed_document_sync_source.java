/*
 * Exchanges managed XML documents with a SyncML server under the source URI "./ima/documents". On
 * the way out, on_begin_sync collects pending changes from the log manager into insert, delete and
 * update buckets, and getDocumentContent wraps each document in a base64 envelope whose
 * content/ida element carries the encrypted document body. On the way in, setSyncItem and
 * storeConflict unwrap that envelope. Items the conflict manager reports go to conflict documents;
 * the rest go through setOldSuperSyncItem, which decrypts, repairs and stores the XML and records
 * the id in storedItems. notifyChangedItems then refreshes registered documents, raises
 * notifications, removes queued deletions in one batch and clears the shared lists. The user, sync
 * key and CryptMgr are set in oldOnPreSync, reached from on_begin_init, so that step has to run
 * before any content is encrypted or decrypted.
 */
package ima.sync;

import fad.app.impl.LicenseManager;
import fad.collection.Advanced_hash_set;
import fad.collection.Lists;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.Invalid_account;
import fad.messaging.MessagingFactory;
import fad.swingXt.Memento;
import fad.swingXt.binding.data.Predicate;
import fad.swingXt.renderer.FormatStringConverter;
import fad.syncml.Abstract_sync_source;
import fad.syncml.StatusCodes;
import fad.syncml.SyncException;
import fad.syncml.SyncUtils;
import fad.syncml.Sync_item;
import fad.syncml.Sync_mgr;
import fad.syncml.Sync_report;
import fad.syncml.Sync_source;
import fad.syncml.protocol.SyncMLProtocol;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.xml.dom.Element;

import fusion.collect.Maps;
import fusion.lang.Strings;

import ima.controller.IMA_sync_preferences;
import ima.controller.Mail_incoming;
import ima.license.IMA_license;
import ima.sync.log.Delete_operation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import managed_data.File_line;
import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Matching_sax_handler;
import managed_data.Query_persistent_store;
import managed_data.Simple_xpath_matcher;

import net.evvemex.crypt.EncryptionException;
import net.evvemex.ima.IMA_app_advisor;
import net.evvemex.ima.Managed_xml_repair;
import net.evvemex.ima.util.Notification_Service;
import net.evvemex.xml.om.types.Conflict;

import org.apache.commons.collections.list.TreeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.XML_writer;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.Xml_input_stream;

/**
 * Incoming data reaches this source through setSyncItem, removeSyncItem and handleGetResults, not
 * through addItem, replaceItem or deleteItem, which throw.
 */
public class Managed_document_sync_source extends Abstract_sync_source {

	/**
	 * Taken from the IMA_sync at construction. Only the conflict manager and documentContext()
	 * read it; store access elsewhere goes through getContext(), which returns the default
	 * context.
	 */
	private final Managed_context document_context;
	private final Ima_sync_conflict_mgr conflict_mgr;

	public Managed_context documentContext() {
		return document_context;
	}

	private final IMA_sync_log_mgr log_mgr;

	/**
	 * create_log_mgr is called here, during construction, so an override must not rely on fields
	 * of its own subclass, which are not initialized yet.
	 */
	public Managed_document_sync_source(IMA_sync ima_sync) {
		this.document_context = ima_sync.document_context();
		this.log_mgr = create_log_mgr(ima_sync);
		this.conflict_mgr = new Ima_sync_conflict_mgr(this.document_context);
	}

	/**
	 * Hook for the log manager returned by log_manager(); by default it is the one owned by the
	 * given IMA_sync.
	 */
	protected IMA_sync_log_mgr create_log_mgr(IMA_sync ima_sync) {
		return ima_sync.log_mgr();
	}


	/**
	 * lastAnchor(anchor) writes a present anchor to the memento config as well as caching it.
	 */
	public Managed_document_sync_source(IMA_sync ima_sync, Optional<Long> anchor) {
		this(ima_sync);
		lastAnchor(anchor);
	}

	@Override
	protected void on_start_session() {
		memento = null;
		nextAnchor(System.currentTimeMillis());
		log_manager().on_start_session();
	}

	@Override
	protected void on_end_session(Sync_report sync_report) {
		super.on_end_session(sync_report);
		log_manager().on_end_session(sync_report);
	}

	@Override
	protected void on_end_send(String document_id, int status_code, Sync_item.SyncItemState state) {
		try {
			Managed_document_id managed_document_id = Managed_document_id.get(document_id);

			boolean handled = false;
			switch (status_code) {
			case StatusCodes.OK: handled = true; break;

			case StatusCodes.TARGET_NOT_FOUND: {
				// gelöscht
				try {
					handled = true;
					// The server no longer has the item, so the document is removed from the
					// default context as well. A failure here is only debug-logged, and the log
					// entry is still dropped.
					Managed_context.getDefaultContext().remove(true, managed_document_id, File_line.file_line("sync"));
				} catch (Exception e) {
					Assert.debug(e);
				}
				break;
			}

			case StatusCodes.CONFLICT: { // conflict
		
				// Both maps receive a null value for this id. storeConflict2 tests
				// documentIdToConflictId.get(id) == null, and store_server_hash skips a null hash,
				// so neither finds a usable entry afterwards.
				conflict_mgr.documentIdToConflictId.put(managed_document_id, null);
				id_to_server_hash.put(managed_document_id.absolute_id(), null);
				handled = true;
				break;
			}
			}


			if (handled) {
				Optional optional = log_manager().existing_log_entry(managed_document_id);

				// A handled item with no log entry is reported only in two-way mode; in other
				// modes the lookup may come back empty without a message.
				if (!optional.isPresent() && currentSyncMode() == SyncMLProtocol.AlertCode.TWO_WAY_SYNC) {
					Assert.debug("fatal error: no log entry available on end send:" + managed_document_id);
				}

				if (optional.isPresent())
					((IMA_sync_log_mgr.Log_entry)optional.get()).remove();
			}
		} catch (Invalid_document_id_error e) {
			throw new RuntimeException(e);
		} catch (Managed_exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void on_begin_init(SyncMLProtocol.AlertCode init_mode, Sync_mgr sync_mgr) {
		super.on_begin_init(init_mode, sync_mgr);		
		oldOnPreSync(init_mode, sync_mgr);
	}

	@Override
	protected void on_begin_sync(SyncMLProtocol.AlertCode alert_code) {
		super.on_begin_sync(alert_code);
		// The conflict manager is prepared before the client changes are collected from the log.
		this.conflict_mgr.onBeginSync(this);
		collect_client_modifications(alert_code);
	}

	protected void on_receiving_license_count(Sync_item sync_item) {
		Assert.debug("MnDocumentSyncSource.onReceivingLicenseCount(%s)", sync_item.content());
	}

	@Override
	protected void on_receiving_sync_item(Sync_item sync_item) {
		super.on_receiving_sync_item(sync_item);

		// Items for the license URI are additionally passed to on_receiving_license_count, which
		// here only debug-logs their content.
		if (sync_item.sourceURI().equals("./ida/license")) {
			on_receiving_license_count(sync_item);
		}
	}

	@Override
	public int addItem(Sync_item sync_item) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	@Override
	public int replaceItem(Sync_item sync_item) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	@Override
	public int deleteItem(Sync_item sync_item) {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * Buckets filled by collect_client_modifications and exposed through newClientItems,
	 * deletedClientItems and updatedClientItems; they are cleared on each collection.
	 */
	private final Collection<Managed_client_sync_item> added = new ArrayList();
	private final Collection<Managed_client_sync_item> deleted = new ArrayList();
	private final Collection<Managed_client_sync_item> updated = new ArrayList();
	/**
	 * Set to the size of the collected log items. Each item lands in exactly one bucket or the
	 * collection throws, so it equals the sum of the three bucket sizes.
	 */
	private int clientItemsCount;
	/**
	 * null means the value has not been read from config yet; an empty Optional means it was read
	 * and no anchor is stored.
	 */
	private Optional<Long> last_anchor;

	protected void collect_client_modifications(SyncMLProtocol.AlertCode alert_code) {
		// The factory lambda turns each log entry into a client sync item. When construction
		// throws Managed_exception, the lambda returns Optional.empty for that entry instead of
		// aborting the whole collection.
		final Collection<Managed_client_sync_item> collection = log_manager().log_items(
				(local_id, key, type, content, file_line, operation_arguments) -> {
					try {
						return Optional.of(new Managed_client_sync_item(this, local_id, key, type, content, file_line, operation_arguments));
					} catch (Managed_exception e) {
						Assert.debug(e);
						return Optional.empty();
					}
				}
				);


		// Buckets are cleared after the log has been read, so items from an earlier collection do
		// not carry over.
		added.clear();
		deleted.clear();
		updated.clear();


		this.clientItemsCount = collection.size();
		for (Managed_client_sync_item csi : collection) {
			switch (csi.type()) {
			case INSERT: added.add(csi); break;
			case DELETE: deleted.add(csi); break;
			case UPDATE: updated.add(csi); break;
			// Any operation type other than INSERT, DELETE or UPDATE aborts here, leaving the
			// buckets partly filled.
			default: throw new IllegalStateException();
			}
		}
	}

	public Iterable<? extends Sync_item> newClientItems() {
		return this.added;
	}

	public Iterable<? extends Sync_item> deletedClientItems() {
		return this.deleted;
	}

	public Iterable<? extends Sync_item> updatedClientItems() {
		return this.updated;
	}

	public int clientItemsCount() {
		return this.clientItemsCount;
	}

	public int clientDeleteCount() {
		return this.deleted.size();
	}

	public int clientReplaceCount() {
		return this.updated.size();
	}

	public int clientAddCount() {
		return this.added.size();
	}

	public Optional<Long> lastAnchor() {
		// Lazily reads the "lastAnchor" config value once. getConfigProperty gives "" when no
		// config child exists, and that maps to empty. For example, "12345" becomes
		// Optional.of(12345L); a non-numeric value makes Long.valueOf throw NumberFormatException.
		if (last_anchor != null) return last_anchor;
		String value = getConfigProperty("lastAnchor");
		if (value != null && !value.equals("")) {
			return this.last_anchor = Optional.of(Long.valueOf(value));
		} else
			return this.last_anchor = Optional.empty();
	}

	/**
	 * Only a present value is written to config. Passing null or empty changes just the cache, and
	 * null makes the next lastAnchor() read the config again.
	 */
	public Sync_source lastAnchor(Optional<Long> last_anchor) {
		this.last_anchor = last_anchor;
		if (last_anchor != null && last_anchor.isPresent())
			setConfigProperty("lastAnchor", Long.toString(last_anchor.get()));

		return this;
	}

	/**
	 * -1 is the "not set" sentinel reported as empty by nextAnchor(); on_start_session replaces
	 * it.
	 */
	private long next_anchor = -1l;

	public Optional<Long> nextAnchor() {
		return next_anchor == -1l ? Optional.empty() :  Optional.of(next_anchor);
	}

	private Managed_document_sync_source nextAnchor(long next_anchor) {
		this.next_anchor = next_anchor;
		return this;
	}

	/**
	 * Filled from entities in the static block below, in list order. all_local_ids fetches
	 * entities in this order.
	 */
	public static final List<String> entitiyNamesToSynchronize = new TreeList();

	public static final String DEFAULT_ENCRYPTION = "GPG";
	private String syncUser;

	private String syncKey;
	/**
	 * Ids whose removal failed with DELETE_RESTRICTED; onOldSuperPreSync replaces this list.
	 */
	private List<String> restrictedItems = new ArrayList<String>();

	/**
	 * Local ids stored from the server in the current batch; notifyChangedItems refreshes them and
	 * then clears the list.
	 */
	List<String> storedItems = new ArrayList<String>();

	/**
	 * Ids derived from server keys for items that arrived without a local id. create_notification
	 * only notifies for documents whose absolute id is in this list.
	 */
	List<String> createdItems = new ArrayList<String>();
	/**
	 * Static, so pending removals are shared by every instance until notifyChangedItems or
	 * onOldSuperPreSync resets them.
	 */
	private static List<String> removedItems = new ArrayList<String>();

	/**
	 * Read by setLastSynced; onOldSuperPreSync replaces it with an empty map.
	 */
	protected Map<String, String> itemLastChanged = new HashMap<String, String>();
	// keyed by absolute document id, as IMA_sync_source adds its entries
	protected final Map<String, CharSequence> id_to_server_hash = new LinkedHashMap(1024);
	/**
	 * Stored by onOldSuperPreSync from the flag it is given.
	 */
	protected boolean trigger = false;

	/**
	 * Created in oldOnPreSync and onOldSuperPreSync; decrypt_content and
	 * getOldSuperDocumentContent need it in their encrypted branches.
	 */
	protected CryptMgr encryptionManager;
	/**
	 * Maps each entity name to its index in entities, e.g. Broker to 0, Person to 1 and Mail to
	 * 13.
	 */
	static Map<String, Integer> syncOrderPositions = new HashMap<String, Integer>();

	/**
	 * Orders document ids by the position of their entity name. A Person id (1) sorts before a
	 * Contract id (7), and two Note ids compare equal. Both ids must parse and belong to listed
	 * entities; otherwise the map lookup returns null and the unboxing to int throws.
	 */
	public static Comparator<String> SYNC_ORDER = (id1, id2) -> {
		try {
			Managed_document_id document_id1 = new Managed_document_id(id1);
			Managed_document_id document_id2 = new Managed_document_id(id2);
			int position1 = syncOrderPositions.get(document_id1.entity_name());
			int position2 = syncOrderPositions.get(document_id2.entity_name());

			return position1 < position2 ? -1 : position1 == position2 ? 0 : 1;
		} catch (Invalid_document_id_error e) {
			throw new RuntimeException(e);
		}
	};


	/**
	 * The order of this list defines both the SYNC_ORDER positions and the fetch order in
	 * all_local_ids.
	 */
	public static List<String> entities = Arrays.asList(new String[] {
			"Broker",
			"Person",
			"Company",
			"Asset",
			"Product",
			"Supplier",
			"Note",
			"Contract",
			"Damage",
			"Template",
			"FollowUp",
			"Config",
			"Document",
			"Mail"});

	static {
		// Runs once at class load and assigns consecutive positions starting at 0.
		int position = 0;

		for (String entity : entities) {
			entitiyNamesToSynchronize.add(entity);
			syncOrderPositions.put(entity, position);
			position++;
		}
	}

	private static final Map<String, Object> props = Maps
			.makeMap();
	static {
		props.put("syncLogging", false);
	}

	/**
	 * Puts all matchers into one SAX handler, so a single parse fills every matcher's value.
	 */
	private Matching_sax_handler create_sync_item_matchers(Simple_xpath_matcher... simple_xpath_matchers) {
		Matching_sax_handler matching_sax_handler = new Matching_sax_handler();

		for (Simple_xpath_matcher simple_xpath_matcher : simple_xpath_matchers) {
			matching_sax_handler.add_matcher(simple_xpath_matcher);
		}

		return matching_sax_handler;
	}

	private String getConfigProperty(String name) {
		// Settings live in the memento child "syncSource" whose id is this source's URI; "" is
		// returned when that child is absent.
		final Memento child = getMemento().getChildById("syncSource", getSourceURI());
		if (child != null) {
			return child.getString(name);
		} else {
			return "";
		}
	}


	private void setConfigProperty(String name, String value) {
		// Unlike the read path, the child lookup here passes true as a third argument.
		getMemento().getChildById("syncSource", getSourceURI(), true).putString(name, value);
	}

	@Override
	@Deprecated
	public void setLastSynced(final String localID, final SyncMLProtocol.AlertCode lastSyncMode) {
		final String lastChange = this.itemLastChanged.get(localID);
		if (lastChange != null) {
			setConfigProperty("lastChange", lastChange);
		}
		setConfigProperty("lastMode", lastSyncMode.toString());
	}


	/**
	 * Identity hook applied to decrypted content in the GPG and unencrypted branches of
	 * getOldSuperDocumentContent; the SES branch does not call it.
	 */
	protected String reformatIds(String content) {
		return content;
	}

	@Deprecated
	public static String convertServerId(String server_id) {
		String path = server_id.split(",")[0].split("/", 2)[1];
		String result;
		if (path.contains("$")) {
			result = path.replace("/", "").replace("$", "/") + ".xml";
		} else {
			result = "/" + path;
		}
		return result;
	}

	/**
	 * The default persistent store must be a Query_persistent_store, or the cast throws
	 * ClassCastException.
	 */
	protected Query_persistent_store persistentStore() {
		return (Query_persistent_store)getContext().getDefaultPersistentStore();
	}

	protected Managed_context getContext() {
		return Managed_context.getDefaultContext();
	}

	@Override
	public boolean exception_occurred(final fad.syncml.SyncException e) throws fad.syncml.SyncException {

		return false;
	}

	public List<fad.syncml.Sync_item> getAllSyncItems(String path) {
		try {
			// path must parse as an integer. The value 201 clears the stored lastChange; a
			// non-numeric path throws, which is caught and turned into a null result.
			if (Integer.parseInt(path) == 201) {
				setConfigProperty("lastChange", "");
			}

			Advanced_hash_set ahs = all_local_ids();
			// Every local id is offered to the server as an INSERTED item through the adapter.
			return new SyncItemAdapter(this, ahs, fad.syncml.Sync_item.SyncItemState.INSERTED);
		} catch (Exception e) {
			Assert.debug(e);
			return null;
		}
	}

	protected Advanced_hash_set<Managed_document_id> all_local_ids() {

		Advanced_hash_set<Managed_document_id> allIDs = new Advanced_hash_set<Managed_document_id>();

		for (String entityName : entitiyNamesToSynchronize) {
			Managed_fetch_request.ManagedIdFetchRequest fetchRequest = new Managed_fetch_request.ManagedIdFetchRequest(entityName);

			// Ausschließen des RSS
			if (entityName.equals("Config")) {
				// This one Config document is excluded from the fetch by an id predicate.
				fetchRequest.add(new Predicate("id", "ne", "/db/ima/Config/RSS.xml"));
			}

			Iterable<Managed_document_id> ids = null;
			try {
				ids = persistentStore().execute(fetchRequest);
			} catch (Managed_exception e) {
				e.printStackTrace();
			}

			for (Managed_document_id id : ids) {
				if (!id.is_fixture())
					allIDs.add(id);
			}
		}

		return allIDs;
	}

	@Override
	public int countConflicts() {
		// Comes from the application-wide counters, not from conflict_count in this instance.
		return IMA_app_advisor.instance().get_counters().conflicts_count();
	}

	public int countLogEntries() {
		return log_manager().log_item_count();
	}


	private void removeSyncItem(String localId)
			throws SyncException {
		try {
			// The log manager is told before the id is queued, the same call made before remote
			// content is stored.
			log_manager().on_store_remote_xml_string(Managed_document_id.get(localId));
			removedItems.add(localId);

			if (this instanceof Managed_document_sync_source)
				getContext().removeTimemachine(localId);
		} catch (Exception e) {


			if (e instanceof Managed_exception && ((Managed_exception)e).getErrorCode().equals(Managed_exception.ErrorCode.DELETE_RESTRICTED))
				restrictedItems.add(localId);

			throw new SyncException(StatusCodes.COMMAND_FAILED, e.getMessage());
		}
	}

	/**
	 * True only while the id waits in the static batch, that is, until notifyChangedItems or
	 * onOldSuperPreSync resets the list.
	 */
	public static boolean isRemovedItem(String localId) {
		return removedItems.contains(localId);
	}

	@Override
	public Sync_item removeSyncItem(final Sync_item syncItem) {
		String relative_id = syncItem.key();
		try {
			if (isConflictLoggingEnabled() && conflict_mgr.hasConflictItem(relative_id)) {
				storeConflict(syncItem);
				return syncItem;
			}
		} catch (Invalid_document_id_error e) {
			throw new RuntimeException(e);
		}

		try {
			removeSyncItem(relative_id);
		} catch (SyncException e) {
			Assert.debug(relative_id +
					" could not be removed. This is OK if it did not exist!\n" +
					e.getMessage());
		}
		return syncItem;
	}

	private IMA_message generateRequestMessage(final String user, final String RequestType) {
		// Builds a request of the given type whose body carries the device id from the memento and
		// this source's URI.
		final IMA_message message = MessagingFactory
				.createMessage("", "", RequestType);
		message.setUsername(user);
		Element elt = new Element("device_id");
		message.appendBodyElement(elt);
		elt.setValue(getMemento().getString("deviceid"));
		elt = new Element("source");
		message.appendBodyElement(elt);
		elt.setValue(getSourceURI());
		return message;
	}

	protected IMA_message request(String name, IMA_sync_mgr ima_sync_mgr) throws IOException {
		// Uses the sync user set in oldOnPreSync as the handler user.
		return request(getSyncUser(), name, ima_sync_mgr);
	}

	protected Reader requestReader(final String userName, final String RequestType, IMA_sync_mgr ima_sync_mgr) throws IOException {
		// The handler's user is the userName argument, while the message's own username is
		// getSyncUser().
		final IMA_msg_handler ima_msg_handler = IMA_sync_mgr.sync_message_handler();
		ima_msg_handler.setUser(userName);
		return ima_msg_handler.reader(generateRequestMessage(getSyncUser(), RequestType));
	}

	protected IMA_message request(final String userName, final String RequestType, IMA_sync_mgr ima_sync_mgr) throws IOException {

		final IMA_msg_handler ima_msg_handler = IMA_sync_mgr.sync_message_handler();
		ima_msg_handler.setUser(userName);
		return ima_msg_handler.message(generateRequestMessage(getSyncUser(), RequestType));
	}





	public Element requestTypeCount(String user, IMA_sync_mgr ima_sync_mgr) throws IOException {
		// Returns the /response/TypeCount element of the server's count response.
		return request(user, "IDACountRequest", ima_sync_mgr).queryElement("/response/TypeCount");
	}

	@Override
	public void notifyChangedItems() {
		for (String localId : storedItems) {
			Managed_document_id id;
			try {
				id = Managed_document_id.get(localId);
			} catch (Invalid_document_id_error e) {
				throw new RuntimeException(e);
			}

			Managed_document val = getContext().registered(id);
			if (val != null) {
				if (val.isTransient())
					getContext().deregister(id);
				else
					try {
						val.refresh();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
			}

			// val may be null when the document is not registered; create_notification returns
			// early in that case.
			create_notification(val);
			id_to_server_hash.remove(id.absolute_id());
		}

		this.storedItems.clear();
		this.createdItems.clear();

		if (removedItems.size() > 0) {
			Collection<Managed_document_id> batch = new ArrayList();
			for (String localId : removedItems) {
				try {
					batch.add(new Managed_document_id(localId));
				} catch (Invalid_document_id_error e) {
					Assert.debug(e);
				}
			}

			try {
				// All queued deletions go to the store in a single call rather than one call per
				// id.
				persistentStore().remove_documents(batch, File_line.file_line("sync"), true, true);
			} catch (Exception e) {
				Assert.debug(e);
			}

			for (String localId : removedItems) {
				Managed_document_id id;
				try {
					id = Managed_document_id.get(localId);
				} catch (Invalid_document_id_error e) {
					throw new RuntimeException(e);
				}

				if (getContext().registered(id) != null)
					getContext().deregister(id);

				this.id_to_server_hash.remove(id.absolute_id());
			}
		}

		// Cleared even when the batch removal failed, so those ids are not retried here.
		removedItems.clear();
	}

	private void create_notification(Managed_document val) {
		// Only documents created in this two-way session are notified, and only incoming mail is
		// shown. Other document types get show_notification(false) but still execute. For mail,
		// the "Aktion" text picks one of three forms: "Transfer", "Signatur" or any other value.
		if (val == null || currentSyncMode() != SyncMLProtocol.AlertCode.TWO_WAY_SYNC)
			return;

		if (!this.createdItems.contains(val.id().absolute_id()))
			return;

		Notification_Service ns = new Notification_Service();

		if (val instanceof Mail_incoming) {
			String aktion = val.xpath_text("Aktion");

			if (aktion.equals("Transfer")) {
				ns.set_title("Maklerpost");
				ns.set_message(val.xpath_text("Subject"));

				// Appends the supplier's short name to the title when a supplier reference exists
				// and its "Kurzname" is non-empty. A failed supplier load leaves the title as it
				// is.
				String supplierId = val.xpath_text("//Reference[@relation = ('Anbieter', 'Supplier')]/@id[string()][1]");
				if (supplierId != null && !supplierId.isEmpty()) {
					try {
						Managed_document supplier = Managed_document.load(supplierId);
						String kurzname = supplier.xpath_text("Kurzname");
						if (!kurzname.isEmpty()) {
							ns.set_title(ns.get_title() + " von " + kurzname);
						}

					} catch (Managed_exception e) {

					}
				}
			} else if (aktion.equals("Signatur")) {
				try {
					String name;
					Managed_document customer = Managed_document.load(val.xpath_text("//Reference[@relation = 'Kunde']/@id[1]"));				
					name = customer.get("Vorname").toString() + " " + customer.get("Name").toString();
					// Strips the leading spaces left when the first name is empty, so "" plus " "
					// plus "X" becomes "X".
					while (name .startsWith(" ")) {
						name  = name .substring(1);
					}
					// Counts the Document references: n == 1 selects the singular wording, and n =
					// 3 gives "3 Dokumente wurden …". A failed customer load hides the
					// notification.
					int n = val.xpath("//Reference[@relation = 'Document']").size();
					ns.set_title("Dokumente unterschrieben");
					ns.set_message(String.format("%d %s von %s unterschrieben", n, n == 1 ? "Dokument wurde" : "Dokumente wurden", name));
				} catch (Managed_exception e) {
					ns.set_show_notification(false);
				}
			} else {
				// Hinweis auf neue Mail über Sender/@display
				ns.set_title("Nachricht von " + val.xpath_text("(Sender/Address/@display, Sender/Address)[string()][1]"));
				ns.set_message(val.xpath_text("Subject"));
			}

		} else {
			ns.set_show_notification(false);
		}
		// The link to the inbox view with this document selected is set even when the notification
		// is hidden.
		ns.set_ima_url("cmd_show_view", "id", "inboxPage", "selection", val.id().absolute_id());
		ns.execute();
	}

	protected String getSyncKey() {
		return this.syncKey;
	}

	protected String getSyncUser() {
		return this.syncUser;
	}

	@Override
	public String getSourceURI() {
		// This URI keys the config memento child and is sent in request bodies.
		return "./ima/documents";
	}

	@Override
	public boolean isConflictLoggingEnabled() {
		return true;
	}

	public String getOldSuperDocumentContent(LegacyImaSyncDocument doc, String encryptionType)
			throws EncryptionException, IOException {
		return getOldSuperDocumentContent(doc.getContent(), false, encryptionType);
	}

	/**
	 * Turns item content into document bytes. With encryption required and non-empty content: GPG
	 * passes the string's bytes straight to the CryptMgr, while SES and "" base64-decode first and
	 * then decrypt. Any other type throws IllegalArgumentException. Empty content is only
	 * base64-decoded. encryption_type must not be null, because a switch on a null String throws
	 * NullPointerException.
	 */
	byte[] decrypt_content(String base64_content, String encryption_type) throws IOException, EncryptionException {
		byte[] result = null;

		if (this.isEncryptionRequired() && !base64_content.equals("")) {

			switch (encryption_type) {
			case "GPG":
				result = encryptionManager.decrypt(base64_content.getBytes(),
						"GPG");
				break;
			case "SES":
			case "":
				result = StringUtil.base64_decode(base64_content);
				result = encryptionManager.decrypt(result,
						"SES");
				break;
			default:
				throw new IllegalArgumentException(
						"Unknown encryption type passed: " + encryption_type);
			}
		} else {
			result = StringUtil.base64_decode(base64_content);
		}

		return result;
	}

	public String getOldSuperDocumentContent(String content,
			boolean done_decrypt, String encryptionType)
					throws EncryptionException, IllegalArgumentException, IOException {
		StringBuilder result = new StringBuilder();
		if (this.isEncryptionRequired() && !content.equals("")) {
			switch (encryptionType) {
			case "GPG":

				if (done_decrypt) {
					content = encryptionManager.decrypt(content,
							"GPG");
					content = reformatIds(content);
				} else {
					content = encryptionManager.encrypt(content,
							"GPG");
				}
				result.append(content);
				break;
			case "SES":
			case "":
				if (done_decrypt) {
					content = encryptionManager.decrypt(content,
							"SES");
				} else {
					content = encryptionManager.encrypt(content,
							"SES");
				}
				result.append(content);
				break;
			default:
				throw new IllegalArgumentException(
						"Unknown encryption type passed: " + encryptionType);
			}
		} else {
			if (done_decrypt) {
				content = new String(StringUtil.base64_decode(content));
				content = reformatIds(content);
				result.append(content);
			} else {
				result.append(StringUtil.base64_encode(content));
			}
		}
		return result.toString();
	}


	public String getDocumentContent(Managed_document doc, final String encryptionType)
			throws EncryptionException, IOException {
		Managed_document.StateType state = doc.state();
		doc.turn_into(Managed_document.StateType.RICH);
		doc.transform_enabled(false);
		try {





			// The body is encrypted before the envelope is written; its encryption attribute tells
			// setSyncItem and storeConflict which decrypt branch to use.
			String documentStr = getOldSuperDocumentContent(doc.toXml(false), false,
					encryptionType);

			StringWriter stringWriter = new StringWriter();
			XML_writer  xmlWriter = new XML_writer(stringWriter);
			xmlWriter.writeStartDocument(false);
			xmlWriter.writeStartElement("document");
			xmlWriter.writeStartAttribute("id");
			xmlWriter.writeString(doc.id().absolute_id());
			xmlWriter.writeEndAttribute();
			xmlWriter.writeStartAttribute("description");
			xmlWriter.writeString(doc.description());
			xmlWriter.writeEndAttribute();
			xmlWriter.writeStartAttribute("config");
			xmlWriter.writeString(doc.configuration().getConfigFileName());
			xmlWriter.writeEndAttribute();

			// sync format version
			xmlWriter.writeStartAttribute("version");
			// setSyncItem and storeConflict read this value back from /document/@version and keep
			// it only if it is numeric.
			xmlWriter.writeString(String.valueOf(21));
			xmlWriter.writeEndAttribute();

			try {
				// Context is written only when a log entry exists. Exceptions in this block are
				// only logged, so the envelope is still produced.
				Optional optional = log_manager().existing_log_entry(doc.id());
				if (optional.isPresent()) {
					xmlWriter.writeStartElement("context");
					xmlWriter.writeStartElement("description");
					xmlWriter.writeString(((IMA_sync_log_mgr.Log_entry)optional.get()).operation().context() .description());
					xmlWriter.writeEndElement();
					xmlWriter.writeStartElement("path_to_file");
					xmlWriter.writeString(((IMA_sync_log_mgr.Log_entry)optional.get()).operation().context() .path_to_file());
					xmlWriter.writeEndElement();
					xmlWriter.writeStartElement("line_num");
					xmlWriter.writeString(((IMA_sync_log_mgr.Log_entry)optional.get()).operation().context() .line_num());
					xmlWriter.writeEndElement(); // line_num
					xmlWriter.writeEndElement(); // context
				}
			} catch (Exception e) {
				Assert.debug(e);
			}
			// content
			xmlWriter.writeStartElement("content");
			xmlWriter.writeStartElement("ida");
			xmlWriter.writeAttributeString("encryption", encryptionType);
			xmlWriter.writeString(documentStr);
			xmlWriter.writeEndElement(); // content/ida
			xmlWriter.writeEndElement();	// content

			Optional<Map.Entry<String, Managed_document_id>> owner = getOwner(doc);
			// Only the first owner found by getOwner is written; with no owner the element is left
			// out and a debug message is issued.
			if (owner.isPresent()) {
				Map.Entry<String, Managed_document_id> ownerEntry = owner.get();
				String relationName = ownerEntry.getKey();
				Managed_document_id targetId = ownerEntry.getValue();
				// owner
				xmlWriter.writeStartElement("owner");

				xmlWriter.writeStartElement(relationName);
				xmlWriter.writeStartAttribute("id");
				xmlWriter.writeString(targetId.reference_id());
				xmlWriter.writeEndElement();


				xmlWriter.writeEndElement();	// owner

			} else {
				Assert.debug(String.format("IMASync_preferences owner missing for document %s", doc.getId()));
			}

			// relations
			List<String> relations = doc.relations();
			// One child per target id, named after its relation. A relation without targets adds
			// nothing, but the relations element is still written.
			if (!relations.isEmpty()) {
				xmlWriter.writeStartElement("relations");
				for (String relationName : relations) {
					for (Managed_document_id targetId : doc.findIdsFor(relationName)) {
						xmlWriter.writeStartElement(relationName);
						xmlWriter.writeStartAttribute("id");
						xmlWriter.writeString(targetId.reference_id());
						xmlWriter.writeEndElement();
					}
				}

				xmlWriter.writeEndElement();
			}

			xmlWriter.writeEndElement(); // document
			// The outer base64 is undone by StringUtil.base64_decode at the start of storeConflict
			// and setSyncItem.
			return StringUtil.base64_encode(stringWriter.toString());
		} finally {
			doc.turn_into(state);
			doc.transform_enabled(true);
		}
	}

	private Optional<Map.Entry<String,Managed_document_id>> getOwner(Managed_document doc) {
		// Tries the owner relation names in priority order and returns the first target id of the
		// first relation that has one. For a document with no Kunde link but an Eigentuemer link,
		// the result is ("Eigentuemer", id). The inner loop breaks after the first id, so a null
		// first id moves on to the next relation name.
		fusion.lang.Assert.checkArgument(!doc.isTransient(), "document must be at least THIN");

		for (String relationName : owner_relation_names) {
			for (Managed_document_id targetId : doc.findIdsFor(relationName)) {
				AbstractMap.SimpleImmutableEntry<String, Managed_document_id> owner = new AbstractMap.SimpleImmutableEntry<String, Managed_document_id>(relationName, targetId);
				if (targetId != null)
					return Optional.of(owner);
				break;
			}
		}

		return Optional.empty();
	}

	/**
	 * Priority order used by getOwner.
	 */
	private static final Iterable<String> owner_relation_names = Arrays.asList("Kunde","Eigentuemer","Vermittler","Objekt","Betreuer", "Source");

	@Override
	public boolean storeConflict(final Sync_item syncItem) {
		byte[] 	content = StringUtil.base64_decode(syncItem.content());

		String base64_content = null;
		String version = null;
		String encryption = null;
		try {
			// analyse document
			XMLReader parser = XMLReaderFactory.createXMLReader();
			// External general and parameter entities are switched off for the envelope parse, so
			// it does not load them.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource synched_doc = Xml.xml_input_source(new ByteArrayInputStream(content));

			Simple_xpath_matcher document_version_consumer = new Simple_xpath_matcher("/document/@version");
			Simple_xpath_matcher base64_content_consumer = new Simple_xpath_matcher(
					"/document/content/ida");
			Simple_xpath_matcher encription_type_consumer = new Simple_xpath_matcher(
					"/document/content/ida/@encryption");

			parser.setContentHandler(create_sync_item_matchers(document_version_consumer,
					base64_content_consumer, encription_type_consumer));
			parser.parse(synched_doc);

			base64_content = base64_content_consumer.getValue();
			version = document_version_consumer.getValue();
			encryption = encription_type_consumer.getValue();
		} catch (Exception e) {
			Assert.debug(e);
		}

		// Missing content means a corrupt item, and nothing is stored.
		if (Strings.nullToEmpty(base64_content).isEmpty()) {
			Assert.debug("corrupt SyncItem (storeConflict): " + syncItem.key());
			return false;
		}

		syncItem.setContent(base64_content);
		syncItem.setEncryptionType(encryption);

		if (Strings.isNumeric(Strings.nullToEmpty(version))) {
			syncItem.setVersion(Integer.valueOf(version));
		}

		return storeConflict2(syncItem);
	}

	/**
	 * Decides whether an incoming item really conflicts with the local document. It decrypts and
	 * repairs the bytes, decodes them with the charset that Xml_input_stream detects (defaulting
	 * to UTF-8) and loads the local document as RICH. If SimpleConflictSolver.solve() succeeds,
	 * false is returned and no conflict is stored. Exceptions in that step are only logged,
	 * leaving the content strings as far as they got.
	 */
	private boolean storeConflict2(final Sync_item syncItem) {
		if (!isConflictLoggingEnabled()) {
			return false;
		}

		String localId = syncItem.local_id();
		if (localId == null) {
			// Items without a local id take one derived from the server key, as in
			// setOldSuperSyncItem.
			localId = convertServerId(syncItem.key());
		}

		Managed_document_id doc_id;
		try {
			doc_id = Managed_document_id.get(localId);
		} catch (Invalid_document_id_error e) {
			throw new RuntimeException(e);
		}

		String description = syncItem.getDescription();
		syncItem.getVersion();
		String synchedContent = "";
		String localContent = "";

		try {
			byte[] bytes = decrypt_content(syncItem.content(), syncItem.getEncryptionType());

			Managed_xml_repair xml_repair = new Managed_xml_repair();
			if (xml_repair.repair_required(bytes)) {
				bytes = xml_repair.repair(bytes);
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			Charset cs = new Xml_input_stream(bais, "UTF-8").encoding();
			synchedContent = new String(bytes, cs);

			Managed_document remote_document = Managed_document.make(new StringReader(synchedContent));
			Managed_document local_document = Managed_document.load(localId);
			local_document.turn_into(Managed_document.StateType.RICH);
			if (new SimpleConflictSolver(remote_document, local_document).solve()) {
				return false;
			}

			localContent = local_document.toXml();
			description = local_document.xml_root_element().attr_val("description");
		} catch (Exception e) {
			Assert.debug(e);
		}

		LegacyImaSyncDocument localDoc = new LegacyImaSyncDocument(localContent);
		// A conflict is stored only when the hashes of the remote and local content differ. Equal
		// hashes mark the item "False Positive" and return false.
		if (!new LegacyImaSyncDocument(synchedContent).getHash().equals(localDoc.getHash())) {
			syncItem.setDescription(description);

			// The branch is chosen by whether the conflict manager maps this id to a non-null
			// entry. Both branches return true even when storing failed, since their exceptions
			// are only logged.
			if (conflict_mgr.documentIdToConflictId.get(doc_id) == null) {
				try {
					Conflict conflict = (Conflict) Managed_configuration.forName("Conflict").create();
					conflict.turn_into(Managed_document.StateType.RICH);
					conflict.transform(true);

					// replace the previous remote document
					XML_element remoteElement = conflict.xpath_elem("/Conflict/RemoteDocument");
					Iterator iterator = remoteElement.element_iterator();
					if (iterator != null && iterator.hasNext()) {
						remoteElement.remove_child((XML_node) iterator.next());
					}
					remoteElement.append_child(Xml.load(new StringReader(synchedContent), Xml.DocumentType.JAXP_TREE)
							.getRootElement());

					// Logging and lwa are switched off on the conflict document, and the log
					// manager is told its id, before it is stored.
					conflict.putProperty("__ida_lwa_enabled__", Boolean.FALSE);
					conflict.putProperty("__ida_log_enabled__", Boolean.FALSE);
					log_manager().on_store_remote_xml_string(conflict.id());
					conflict.assign();
					conflict.setChanged();
					conflict.store(File_line.file_line("conflict_store"));
				} catch (Exception e) {
					Assert.debug(e);
				}
			} else {
				Managed_document conflictDoc;
				try {
					conflictDoc = Managed_document.create("evvemex/ima/conflict/1.1/config.xml");
					conflictDoc.transform();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				XML_element conflictRoot = conflictDoc.xml_root_element();
				conflictRoot.attr_val("description", "Konflikt: " + description);

				// Alten Konflikt entfernen, wenn vorhanden
				{
					final XML_element oldLocalDocument = conflictRoot.xpath_elem("LocalDocument");
					if (oldLocalDocument != null)
						conflictRoot.remove_child(oldLocalDocument);
					final XML_element oldRemoteDocument = conflictRoot.xpath_elem("RemoteDocument");
					if (oldRemoteDocument != null)
						conflictRoot.remove_child(oldRemoteDocument);
					final XML_element oldReferences = conflictRoot.xpath_elem("References");
					if (oldReferences != null)
						conflictRoot.remove_child(oldReferences);
				}

				final XML_element lDocElement = conflictRoot.append_element("LocalDocument");
				final XML_element rDocElement = conflictRoot.append_element("RemoteDocument");
				final XML_element xmlElement = conflictRoot.append_element("References");

				// Both elements carry the local id; only the remote element receives the server
				// content.
				lDocElement.attr_val("id", localId);
				rDocElement.attr_val("id", localId);

				try {
					rDocElement.append_child(Xml.load(synchedContent, Xml.DocumentType.JAXP_TREE).getRootElement());
					conflictRoot.append_child(xmlElement);
					XML_element reference = xmlElement.append_element("Reference");
					reference.attr_val("relation", "LocalDocument");
					reference.attr_val("id", localId);		

					conflictDoc.putProperty("__ida_log_enabled__", Boolean.FALSE); // disable logging
					conflictDoc.putProperty("__ida_lwa_enabled__", Boolean.FALSE);
					log_manager().on_store_remote_xml_string(conflictDoc.id());

					conflictDoc.setChanged();
					conflictDoc.store(File_line.file_line("storeConflict"));
				} catch (Exception e) {
					Assert.debug(e);
				}
			}

			return true;
		}

		syncItem.setDescription(description + ": False Positive");
		return false;
	}

	/**
	 * Counts conflicts stored through setSyncItem; the direct storeConflict calls in
	 * removeSyncItem and handleGetResults do not raise it.
	 */
	int conflict_count = 0;

	public void reset_conflict_count() {
		this.conflict_count = 0;
	}

	protected void increase_conflict_count() {
		this.conflict_count++;
	}

	public int get_conflict_count() {
		return this.conflict_count;
	}

	@Override
	public synchronized Sync_item setSyncItem(Sync_mgr sync_mgr, final Sync_item syncItem, int status) throws SyncException {
		log_manager().ignore_id(syncItem.local_id());

		try {
			if (isConflictLoggingEnabled() && conflict_mgr.hasConflictItem(syncItem.key())) {
				if (storeConflict(syncItem))
					increase_conflict_count();

				return syncItem;
			}
		} catch (Invalid_document_id_error e) {
			throw new SyncException(e);
		}

		if (syncItem == null || Strings.isEmpty(syncItem.content())) {
			Assert.debug("IMASync - Item '%s' is corrupt because its content is empty!",
					syncItem.key());
			return null;
		}

		byte[] content = StringUtil.base64_decode(syncItem.content());
		String base64_content = null;
		String version = null;
		String encryption = null;
		try {
			XMLReader parser = XMLReaderFactory.createXMLReader();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource synched_doc = Xml.xml_input_source(new ByteArrayInputStream(content));

			Simple_xpath_matcher document_version_consumer = new Simple_xpath_matcher("/document/@version");
			Simple_xpath_matcher base64_content_consumer = new Simple_xpath_matcher(
					"/document/content/ida");
			Simple_xpath_matcher encription_type_consumer = new Simple_xpath_matcher("/document/content/ida/@encryption");

			parser.setContentHandler(create_sync_item_matchers(document_version_consumer,
					base64_content_consumer, encription_type_consumer));
			parser.parse(synched_doc);

			base64_content = base64_content_consumer.getValue();
			version = document_version_consumer.getValue();
			encryption = encription_type_consumer.getValue();
		} catch (Exception e) {
			Assert.debug(e);
		}

		// Unlike storeConflict, this check trims, so whitespace-only content is also rejected.
		if (Strings.nullToEmpty(base64_content).trim().equals("")) {
			Assert.debug("IMASync - corrupt SyncItem (setSyncItem): " + syncItem.local_id());
			return null;
		}

		syncItem.setContent(base64_content);
		syncItem.setEncryptionType(encryption);

		if (Strings.isNumeric(Strings.nullToEmpty(version))) {
			syncItem.setVersion(Integer.valueOf(version));
		}

		return setOldSuperSyncItem(sync_mgr, syncItem, status);
	}

	/**
	 * Decrypts, repairs and stores one item's document, and returns null after storing a corrupt
	 * placeholder on any failure. An item without a local id gets one derived from its key and is
	 * recorded in createdItems for notification. Content containing "<PRD", or a fixture id, is
	 * not stored; a Delete_operation is logged instead.
	 */
	public Sync_item setOldSuperSyncItem(Sync_mgr sync_mgr, Sync_item syncItem, int status) throws SyncException {
		String content = syncItem.content();
		String local_id = syncItem.local_id();
		syncItem.getVersion();


		if (local_id == null) {
			local_id = convertServerId(syncItem.key());
			createdItems.add(local_id);
		}

		byte[] bytes = null;
		// Read before decryption so the corrupt-item placeholder can record it if a later step
		// fails.
		CharSequence  hash = syncItem.getHash();
		try {
			String charset_name;
			InputStreamReader isr;
			Managed_document_id id;
			{

				bytes = decrypt_content(content, syncItem.getEncryptionType());

				Managed_xml_repair xml_repair = new Managed_xml_repair();
				if (xml_repair.repair_required(bytes)) {
					bytes = xml_repair.repair(bytes);
				}

				id = new Managed_document_id(local_id);

				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				// Xml_input_stream detects the document's charset, with UTF-8 as the default; the
				// same charset later decodes the stored text.
				Xml_input_stream xis = new Xml_input_stream(bais, "UTF-8");
				Charset cs = xis.encoding();
				charset_name = cs.name();
				isr = new InputStreamReader(xis, cs);
			}

			InputSource input = new InputSource(isr);
			// Parsed only for the description, last change and hash copied onto the item below.
			LegacyImaSyncDocument remoteDoc = new LegacyImaSyncDocument(input);

			log_manager().on_store_remote_xml_string(id);

			String lisp_content = new String(bytes, Charset.forName(charset_name));
			if (!lisp_content.contains("<PRD") && !id.is_fixture()) {
				try {
					// A "<Untyped" document, or a failed store, triggers one retry with the other
					// charset: UTF-8 switches to ISO-8859-15, and any other charset switches to
					// UTF-8. The retried text is not checked for "<Untyped" again.
					if (lisp_content.startsWith("<Untyped"))
						throw new Exception("Document is wrong");

					store_remote_xml_string_locally(id, lisp_content);
				} catch (Exception e) {
					lisp_content = new String(bytes, "UTF-8".equals(charset_name) ? "ISO-8859-15" : "UTF-8");
					store_remote_xml_string_locally(id, lisp_content);
				}

				// Needs the document to be stored already, because store_server_hash loads it back
				// from the persistent store.
				store_server_hash(id);

				storedItems.add(local_id);

				// Time-machine copies are written only when the default store is an XML database.
				if (this instanceof Managed_document_sync_source && getContext().getDefaultPersistentStore().isXMLDB()) {
					store_remote_xml_string_timemachine(local_id, lisp_content);
				}

				// Reference-form id, description, last change and hash are copied back so
				// handleGetResults can map the id and describe the item.
				syncItem.setLocalId(id.reference_id());
				syncItem.setDescription(remoteDoc.getDescription());
				syncItem.setLastChange(remoteDoc.getLastChange());
				syncItem.setHash(remoteDoc.getHash());
			} else {
				Delete_operation delete_operation = new Delete_operation(id, "",
						File_line.file_line("Standarddokument gelöscht (2)"),
						Lists.immutableListOf(Collections.EMPTY_LIST));
				log_manager().log(delete_operation);
			}

			return syncItem;
		} catch (Exception e) {
			Assert.debug(e);
			store_corrupt_sync_item(local_id, hash, bytes, content);
			return null;
		}
	}

	protected void store_remote_xml_string_timemachine(String localId, String lisp_content) {
		getContext();
		Managed_context.store_xml_string_in_timemachine(localId, lisp_content);
	}

	protected void store_remote_xml_string_locally(Managed_document_id id, String lisp_content)
			throws Managed_exception {
		log_manager().on_store_remote_xml_string(id);

		persistentStore().store_xml_string(id, lisp_content, File_line.file_line("IMASync - XML abspeichern", currentSyncMode().toString()),
				false, true, false);
	}

	private void store_corrupt_sync_item(String localId,
			CharSequence hash, byte[] bytes, String content) {
		try {
			Assert.debug("store corrupt sync item %s", localId);
			Managed_document_id id = new Managed_document_id(localId);
			String entityName = id.entity_name();
			String base64Content = (bytes == null) ? "" : StringUtil.base64_encode(bytes);

			StringWriter sw = new StringWriter();
			XML_writer w = new XML_writer(sw);

			w.writeStartElement(entityName);
			w.writeStartAttribute("id");
			w.writeString(localId);
			w.writeEndAttribute();

			w.writeStartAttribute("corrupt");
			w.writeString("true");
			w.writeEndAttribute();

			w.writeStartAttribute("hash");
			w.writeString(hash.toString());
			w.writeEndAttribute();

			w.writeStartElement("content");
			w.writeString(base64Content);
			w.writeEndElement();

			w.writeEndElement();

			store_remote_xml_string_locally(id, sw.toString());
		} catch (Managed_exception | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One document instance reused for every id; persistentStore().load fills it with the target
	 * document before the hash is set.
	 */
	private final Managed_document store_server_hash_document = new Managed_document(Managed_configuration.forName("Mail"));

	private void store_server_hash(Managed_document_id id) throws Managed_exception {

		CharSequence server_hash = id_to_server_hash.get(id.absolute_id());
		if (server_hash != null) {
			persistentStore().load(id, store_server_hash_document, Managed_document.StateType.RICH);

			XML_element elt = store_server_hash_document.xml_root_element();
			elt.attr_val("hash", server_hash.toString());

			store_remote_xml_string_locally(id, store_server_hash_document.toXml(false));
		}
	}

	@Override
	public String getTaskDescription() {
		return "IMASync";
	}

	@Override
	public String getTaskDescription(final SyncMLProtocol.AlertCode alertCode) {
		return this.getTaskDescription();
	}

	public boolean isEncryptionRequired() {
		// With true, non-empty content goes through the CryptMgr, and only empty content takes the
		// base64-only branches.
		return true;
	}

	public void oldOnPreSync(Sync_mgr sync_mgr) {
		// Hyphens are removed from the key before validation, so "AB-CD" is checked as "ABCD". An
		// Invalid_account failure also disables the sync preferences before the error is rethrown
		// with a settings hint.
		this.syncUser = sync_mgr.getConfiguration().getUser();

		this.syncKey = sync_mgr.getConfiguration().getEncryptionKey();
		String key = LicenseManager.validateKey(StringUtil.replace(this.syncKey, "-", ""));

		try {
			this.encryptionManager = new CryptMgr("GPG",
					(String) key, sync_mgr.getConfiguration());
		} catch (IOException e) {
			if (e instanceof Invalid_account)
				IMA_sync_preferences.ima_sync_preferences().set_enabled(false);

			throw new RuntimeException("IMASync-Einstellungen überprüfen: " + e.getMessage(), e);
		}

	}

	@Override
	@Deprecated
	public void oldOnPreSync(final SyncMLProtocol.AlertCode alertCode, final Sync_mgr sync_mgr) {
		oldOnPreSync(sync_mgr);

		this.onOldSuperPreSync(sync_mgr, this.trigger);

		if (this.trigger) {

		}
	}

	/**
	 * Resets the per-session lists and the trigger flag and rebuilds the CryptMgr. removedItems is
	 * static, so assigning a new list here drops pending removals for every instance. createdItems
	 * is not reset here; notifyChangedItems clears it.
	 */
	public void onOldSuperPreSync(Sync_mgr sync_mgr, boolean triggered_sync) {
		Managed_context ctx = Managed_context.getDefaultContext();
		this.syncUser = sync_mgr.getConfiguration().getUser();

		restrictedItems = new ArrayList<String>();
		storedItems = new ArrayList<String>();

		removedItems = new ArrayList<String>();
		itemLastChanged = new HashMap<String, String>();
		this.trigger = triggered_sync;
		this.syncKey = sync_mgr.getConfiguration().getEncryptionKey();

		String key = LicenseManager.validateKey(StringUtil.replace(this.syncKey, "-", ""));

		try {
			this.encryptionManager = new CryptMgr("GPG", key, sync_mgr.getConfiguration());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void handleGetResults(Sync_mgr sync_mgr, String localURI, List<String> list, Sync_mgr result_mgr) {

		if (localURI.equals("./ida/license")) {
			return;
		} else {
			for (final String xml : list) {
				try {
					final String source = (Strings.nullToEmpty(SyncUtils.getXMLTagValue(xml, "Source/LocURI")));

					String target = (Strings.nullToEmpty(SyncUtils.getXMLTagValue(xml, "Target/LocURI")));
					if (target.isEmpty()) {
						target = convertServerId(source);
					}

					final String data = SyncUtils
							.getXMLTagValue(xml, "Data");
					final Sync_item syncItem = new Sync_item(this, source, target, data,
							fad.syncml.Sync_item.SyncItemState.INSERTED, "");

					try {
						if (isConflictLoggingEnabled() && conflict_mgr.hasConflictItem(target)) {
							storeConflict(syncItem);
							continue;
						}
					} catch (Invalid_document_id_error e) {
						throw new RuntimeException(e);
					}

					final Sync_item setSyncItem = this.setSyncItem(sync_mgr, syncItem, 200);
					if (setSyncItem == null) {
						continue;
					}

					if(result_mgr.mapping_mgr() != null)
						result_mgr.mapping_mgr().put(
								Assert.checkNotNull(setSyncItem.local_id()),
								Assert.checkNotNull(syncItem.key()));

					// getLastChange is read as epoch millis for the Date passed to the short
					// date-time formatter.
					String lastChange = FormatStringConverter.DATETIME_TO_SHORT_NICE_STRING_CONVERTER.getStringValue(new Date( setSyncItem.getLastChange()));
					result_mgr.description(String.format("%s %s", lastChange, setSyncItem.getDescription()));

				} catch (fad.syncml.SyncException e1) {
					Assert.debug(e1);
				}

			}
		}

		notifyChangedItems();
	}

	@Override
	public String createGet() {
		return "<Item><Target><LocURI>./ida/license</LocURI></Target><Source><LocURI>./ida/license</LocURI></Source><Meta><Type xmlns='syncml:metinf'>application/xml</Type></Meta></Item>";
	}

	@Override
	public String getCustomInformation() {
		StringBuilder serverInfo = new StringBuilder();
		//Conflict counter
		serverInfo.append("<EMI>");
		serverInfo.append("<Conflict>" + this.countConflicts() + "</Conflict>");

		//License
		try {
			final IMA_license currentImaLicense = IMA_license.ima_license();
			if (currentImaLicense.check_license())
				serverInfo.append("<Licence>"
						+ StringUtil.base64_encode(currentImaLicense.toXml()) + "</Licence>");
		} catch (final Exception e) {
			Assert.debug("Tried to add licence at " + this.getDescription() + " but failed...", e);
		}

		serverInfo.append("</EMI>");
		return serverInfo.toString();
	}

	@Override
	public String getAddMetaData() throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		StringBuilder brokerIDs = new StringBuilder();
		try {
			final Managed_context ctx = Managed_context.getDefaultContext();

			Managed_fetch_request.ManagedIdFetchRequest brokerFetch = new Managed_fetch_request.ManagedIdFetchRequest("Broker");
			brokerFetch.setLastChange(-1l);

			List<Managed_document_id> ids = ctx.execute(brokerFetch);
			for (int i = 0; i < ids.size(); i++) {
				brokerIDs.append("<ID>");
				brokerIDs.append(ids.get(i).absolute_id());
				brokerIDs.append("</ID>");
			}
		} catch (final Exception e) {
			Assert.debug(e);
		}

		if (brokerIDs.length() > 0) {
			result.append("<Broker>");
			result.append(brokerIDs);
			result.append("</Broker>");
		}

		result.append("<SyncKey>"+StringUtil.md5Decode(this.getSyncKey().getBytes("ISO-8859-15"))+"</SyncKey>");
		return result.toString();
	}

	public static void main(String[] args) {
		// Loads the mail.xml resource next to this class and prints it serialized.
		InputStream is = Managed_document_sync_source.class.getResourceAsStream("mail.xml");
		try {
			XmlDocument newDocument = Xml.load( is, Xml.DocumentType.JAXP_TREE);
			System.out.println(newDocument.serialize());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the log manager chosen by create_log_mgr at construction.
	 */
	public IMA_sync_log_mgr log_manager() {
		return log_mgr;
	}
}
