package ima.sync.adapter.soap.impl;

import fad.queue.File_object_queue;

import ima.sync.IMA_sync;
import ima.sync.IMA_sync_task;
import ima.sync.adapter.app.ImaSyncContext;
import ima.sync.adapter.soap.ClientId;
import ima.sync.adapter.soap.EntityManager;
import ima.sync.adapter.soap.SoapErrorTable;
import ima.sync.adapter.soap.SoapException;
import ima.sync.adapter.soap.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_fetch_request;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

/**
 * The controller of the adapter's ImaSyncService. Its client entities are the documents of the
 * adapter's database of each entity the context serves, converted by an EntityManager with their
 * client configurations (evvemex/imaSync/client/&lt;entity&gt;/1/config.xml). A client id
 * (Person/3) stands for a document by the context's id mapping; each mapping made is also queued,
 * and the sync hands the queue to the server. GetNextModification hands the changes the sync
 * brought into the database (the user's shadow storage log) one at a time: each stays in the
 * user's secondary log, and is handed again, until ModificationSucceeded confirms it.
 */
public class MultiEntityImaSyncSoapController extends AbstractImaSyncSoapController<UserContext> {

	private static final String CLIENT_CONFIGURATION = "evvemex/imaSync/client/%s/1/config.xml";

	private final ImaSyncContext context;
	private final IMA_sync ima_sync;
	private final EntityManager entityManager;

	public MultiEntityImaSyncSoapController(ImaSyncContext context, IMA_sync ima_sync) {
		this.context = context;
		this.ima_sync = ima_sync;
		List<EntityManager.ConfigurationPair> pairs = new ArrayList<EntityManager.ConfigurationPair>();
		for (String entityName : context.getEntityNames()) {
			// the program's configuration first: the client's has the same entity name
			Managed_configuration globalConfiguration = Managed_configuration.forName(entityName);
			pairs.add(new EntityManager.ConfigurationPair(globalConfiguration,
					Managed_configuration.config_by_path(String.format(CLIENT_CONFIGURATION, entityName.toLowerCase()))));
		}
		entityManager = new EntityManager(context, pairs.toArray(new EntityManager.ConfigurationPair[0]));
	}

	/**
	 * None: it is its service's only controller, reached by a request that names none
	 * (/ImaSyncService).
	 */
	@Override
	public String getName() {
		return null;
	}

	@Override
	protected UserContext getUser(String adapterName) {
		UserContext user = context.getUserContainer().getUser(adapterName);
		if (user == null) {
			throw new SoapException(SoapErrorTable.CODE_USER_NOT_FOUND, SoapErrorTable.getString(SoapErrorTable.MSG_USER_NOT_FOUND, adapterName), "User", adapterName);
		}
		return user;
	}

	/**
	 * A Modification with the TransactionId that confirms it, its Operation (INSERT, UPDATE,
	 * DELETE) and the client entity, whose Id is missing while the client has none for it.
	 */
	@Override
	protected XmlDocument popNextModification(UserContext user, String entityName) throws Exception {
		if (entityName != null) {
			clientConfiguration(entityName);
		}
		Predicate<UserContext.ShadowStorageLogEntry> ofEntity = entry -> entityName == null || entityName.equals(entry.getManagedId().entity_name());
		UserContext.ShadowStorageLogEntry entry = first(user.getSecondaryShadowStorageLog(), ofEntity);
		if (entry == null && (entry = take(user.getShadowStorageLog(), ofEntity)) != null) {
			user.getSecondaryShadowStorageLog().add(entry);
		}
		if (entry == null) {
			return null;
		}
		Managed_document_id id = entry.getManagedId();
		String clientId = context.getIdMappingStorage().findClientId(id.absolute_id());
		XmlDocument result = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
		XML_element modification = result.append_element("Modification");
		modification.append_element("TransactionId").setText(transactionId(entry));
		modification.append_element("Operation").setText(entry.getOperation().name());
		modification.append_child(entityManager.convertImaToClientEntity(context.getDocumentContext().existing(id), clientId == null ? null : new ClientId(clientId)).getRootElement());
		return result;
	}

	@Override
	protected void entityAdded(UserContext user, XmlDocument entity) throws Exception {
		Managed_configuration clientConfiguration = clientConfiguration(entity.getRootElement().getName());
		ClientId clientId = ClientId.fromDocument(entity);
		Managed_document_id globalId = clientId.makeGlobalId(entityManager.getGlobalConfiguration(clientConfiguration).entity_base_name());
		if (context.getIdMappingStorage().findGlobalId(clientId.longVersion()) != null || context.getDocumentContext().existing(globalId) != null) {
			throw idFault(SoapErrorTable.CODE_ID_ALREADY_USED, SoapErrorTable.MSG_ID_ALREADY_USED, clientId);
		}
		entityManager.convertClientToImaEntity(entity, globalId).store(File_line.file_line("soap"));
		map(clientId, globalId.absolute_id());
	}

	@Override
	protected void entityModified(UserContext user, XmlDocument entity) throws Exception {
		entityManager.convertClientToImaEntity(entity, document(ClientId.fromDocument(entity)).id()).store(File_line.file_line("soap"));
	}

	/**
	 * Denied while other documents (a Person's contracts, ...) belong to the entity's.
	 */
	@Override
	protected void entityDeleted(UserContext user, ClientId clientId) throws Exception {
		Managed_document_id id = document(clientId).id();
		if (!entityManager.getReferencingIds(id).isEmpty()) {
			throw idFault(SoapErrorTable.CODE_FORBIDDEN_REQUEST, SoapErrorTable.MSG_DELETION_DENIED, clientId);
		}
		context.getDocumentContext().remove(id, File_line.file_line("soap"));
		unmap(id);
	}

	/**
	 * The number of documents of the entity, of all entities served without one.
	 */
	@Override
	protected XmlDocument getCount(UserContext user, String entityName) throws Exception {
		int count = 0;
		for (String name : entityName == null ? context.getEntityNames() : new String[] { clientConfiguration(entityName).entity_base_name() }) {
			count += context.getShadowPersistentStore().execute(new Managed_fetch_request.ManagedIdFetchRequest(name)).size();
		}
		XmlDocument result = Xml.createDocument(Xml.DocumentType.JAXP_TREE);
		result.append_element("Count").setText(String.valueOf(count));
		return result;
	}

	/**
	 * Takes the pending modification of the transaction id off the secondary log. Unless skipped,
	 * the entity names the client's id of its document: for a document new to the client its id
	 * from now on; a deletion, which the sync leaves to the client, is then done here as well.
	 */
	@Override
	protected void modificationSucceeded(UserContext user, ClientId clientId, boolean skip, String transactionId) throws Exception {
		File_object_queue<UserContext.ShadowStorageLogEntry> pending = user.getSecondaryShadowStorageLog();
		if (pending.isEmpty()) {
			throw new SoapException(SoapErrorTable.CODE_UNEXPECTED_REQUEST, SoapErrorTable.getString(SoapErrorTable.MSG_NO_PENDING_MODIFICATION));
		}
		Predicate<UserContext.ShadowStorageLogEntry> ofTransaction = entry -> transactionId(entry).equals(transactionId);
		UserContext.ShadowStorageLogEntry entry = first(pending, ofTransaction);
		if (entry == null) {
			throw new SoapException(SoapErrorTable.CODE_INVALID_PARAMETER, SoapErrorTable.getString(SoapErrorTable.MSG_WRONG_TRANSACTION_ID, transactionId), "TransactionId", transactionId);
		}
		Managed_document_id id = entry.getManagedId();
		if (!skip) {
			if (!id.entity_name().equals(clientId.getEntityName())) {
				throw new SoapException(SoapErrorTable.CODE_INVALID_PARAMETER, SoapErrorTable.getString(SoapErrorTable.MSG_WRONG_ENTITY, clientId.getEntityName()), "Entity", clientId.getEntityName());
			}
			String mapped = context.getIdMappingStorage().findClientId(id.absolute_id());
			if (mapped == null && context.getIdMappingStorage().findGlobalId(clientId.longVersion()) != null) {
				throw idFault(SoapErrorTable.CODE_ID_ALREADY_USED, SoapErrorTable.MSG_ID_ALREADY_USED, clientId);
			} else if (mapped == null) {
				map(clientId, id.absolute_id());
			} else if (!mapped.equals(clientId.longVersion())) {
				throw idFault(SoapErrorTable.CODE_INVALID_PARAMETER, SoapErrorTable.MSG_WRONG_ID, clientId);
			}
			if (entry.getOperation() == UserContext.LogOperation.DELETE) {
				// the server's deletion: not logged as a change of this database to send it
				ima_sync.log_mgr().on_store_remote_xml_string(id);
				context.getDocumentContext().remove(id, File_line.file_line("soap"));
				unmap(id);
			}
		}
		take(pending, ofTransaction);
	}

	@Override
	protected XmlDocument getEntity(UserContext user, ClientId key) throws Exception {
		return entityManager.convertImaToClientEntity(document(key), key);
	}

	/**
	 * Runs the adapter's sync (as a sync task, and waits for it); its failure is the fault.
	 */
	@Override
	protected void sync(UserContext user) throws Throwable {
		IMA_sync_task task = new IMA_sync_task(ima_sync);
		task.setAsynchronousEnabled(false);
		task.execute();
		Throwable failure = task.getException();
		if (failure != null) {
			throw new SoapException(SoapErrorTable.CODE_UNKNOWN_ERROR, Objects.toString(failure.getMessage(), failure.toString()), failure);
		}
	}

	//
	// helpers
	//

	private Managed_configuration clientConfiguration(String entityName) {
		Managed_configuration configuration = entityManager.getClientConfiguration(entityName);
		if (configuration == null) {
			throw new SoapException(SoapErrorTable.CODE_ENTITY_NOT_FOUND, SoapErrorTable.getString(SoapErrorTable.MSG_ENTITY_NOT_FOUND, entityName), "Entity", entityName);
		}
		return configuration;
	}

	// the document of the client id
	private Managed_document document(ClientId clientId) throws Exception {
		clientConfiguration(clientId.getEntityName());
		String globalId = context.getIdMappingStorage().findGlobalId(clientId.longVersion());
		Managed_document document = globalId == null ? null : context.getDocumentContext().existing(globalId);
		if (document == null) {
			throw idFault(SoapErrorTable.CODE_ID_NOT_FOUND, SoapErrorTable.MSG_ID_NOT_FOUND, clientId);
		}
		return document;
	}

	// the fault of a client id, named in its message and its details
	private static SoapException idFault(String code, String textId, ClientId clientId) {
		return new SoapException(code, SoapErrorTable.getString(textId, clientId.shortVersion()), "Id", clientId.shortVersion());
	}

	private void map(ClientId clientId, String globalId) throws Exception {
		// keyed by the global id, as the context replays its queue
		context.getIdMappingStorage().put(globalId, clientId.longVersion());
		context.getIdMappingQueue().add(new ImaSyncContext.IdMapEntry(clientId.longVersion(), globalId));
	}

	// off the queue as well, which the context replays at the start; the other mappings stay in their order
	private void unmap(Managed_document_id id) {
		context.getIdMappingStorage().removeGlobalId(id.absolute_id());
		File_object_queue<ImaSyncContext.IdMapEntry> queue = context.getIdMappingQueue();
		for (int i = queue.size(); i > 0; i--) {
			ImaSyncContext.IdMapEntry entry = queue.remove();
			if (!entry.getGlobalId().equals(id.absolute_id())) {
				queue.add(entry);
			}
		}
	}

	private static String transactionId(UserContext.ShadowStorageLogEntry entry) {
		return Integer.toHexString((entry.getOperation() + " " + entry.getManagedId().absolute_id()).hashCode());
	}

	// an entry the client can be handed: of an entity served, its document there
	private boolean served(UserContext.ShadowStorageLogEntry entry) throws Exception {
		return entityManager.getClientConfiguration(entry.getManagedId().entity_name()) != null && context.getDocumentContext().existing(entry.getManagedId()) != null;
	}

	private UserContext.ShadowStorageLogEntry first(File_object_queue<UserContext.ShadowStorageLogEntry> log, Predicate<UserContext.ShadowStorageLogEntry> matches) throws Exception {
		for (UserContext.ShadowStorageLogEntry entry : log) {
			if (served(entry) && matches.test(entry)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Takes the first entry served that matches off the log, the others served stay in their
	 * order, the rest is left out.
	 */
	private UserContext.ShadowStorageLogEntry take(File_object_queue<UserContext.ShadowStorageLogEntry> log, Predicate<UserContext.ShadowStorageLogEntry> matches) throws Exception {
		UserContext.ShadowStorageLogEntry taken = null;
		for (int i = log.size(); i > 0; i--) {
			UserContext.ShadowStorageLogEntry entry = log.remove();
			if (!served(entry)) {
				continue;
			}
			if (taken == null && matches.test(entry)) {
				taken = entry;
			} else {
				log.add(entry);
			}
		}
		return taken;
	}
}
