package ima.sync.adapter.app;

import fad.app.impl.Application;
import fad.collection.Sets;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.MessagingConfiguration;
import fad.queue.File_object_queue;
import fad.token.Token;
import fad.token.TokenManager;
import fad.token.TokenRequestException;
import fad.xml.dom.Document;
import fad.xml.dom.Element;

import fusion.lang.Objects;

import ima.sync.adapter.IdMappingStorage;
import ima.sync.adapter.VirtualIdTable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

import managed_data.Fetch_request_result;
import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Persistent_store;
import managed_data.Query_persistent_store;

import ixrerix.XmlDocument;

/**
 * Central object of the JDBC synchronization. It provides access to the most
 * important objects like the database of already synchronized objects, the
 * user configurations and the id mapping table.
 * 
 */
public class ImaSyncContext {

  /**
   * Identifier passed to getPersistentStores to select the backend stores that syncAll copies
   * from.
   */
  private static final String           REMOTE_PERSISTENT_STORE_IDENTIFIER = "imaSyncRemotePersistentStore";

  private final Managed_context         managed_context;
  private final Persistent_store        shadowPersistentStore;

  /**
   * Stores the id mapping (jdbc global id to database id)
   */
  private final File_object_queue<IdMapEntry> idMappingQueue;
  /**
   * Stores the id mapping (jdbc global id to database id)
   */
  private final IdMappingStorage        idMappingStorage;

  /**
   * Container of the user configuration
   */
  private final UserContainer           users;

  /**
   * Constructor
   * 
   * @param managed_context
   * @param dataDirectory
   *          the directory where all data is stored
   * @throws IOException
   */
  public ImaSyncContext(Managed_context managed_context, File dataDirectory)
      throws IOException
  {
    // The id-mapping queue must be assigned before the replay loop at the end, which reads it
    // through getIdMappingQueue().
    this.managed_context = managed_context;

    // Initialize the persistent queue of id mappings
    idMappingQueue = new File_object_queue<IdMapEntry>(new File(
        dataDirectory, "idMapping.log"));

    // The default store is used as storage for synchronized objects
    shadowPersistentStore = managed_context.getDefaultPersistentStore();

    // Initialize user container.
    File usersDirectory = new File(dataDirectory, "users");
    // UserContainer loads the existing user directories first, so a "default" directory already on
    // disk is reused rather than added again.
    users = new UserContainer(usersDirectory);
    
    // Ensures that a default user exists
    if (users.getUser("default") == null) {
      users.addUser("default");
    }

    // Create mapping for jdbc id to database primary key
    idMappingStorage = new VirtualIdTable();
    // Rebuilds the in-memory mapping by replaying every persisted entry in queue order. The key is
    // the global id and the value is the client id, the reverse of IdMapEntry's constructor order.
    for (IdMapEntry idMap : getIdMappingQueue()) {
      idMappingStorage.put(idMap.getGlobalId(), idMap.getClientId());
    }
  }

  /**
   * The storage for synchronized objects.
   * 
   * @return
   */
  public Persistent_store getShadowPersistentStore() {
    return shadowPersistentStore;
  }

  /**
   * The storage manager for the persistence layer
   * 
   * @return
   */
  public Managed_context getDocumentContext() {
    return managed_context;
  }

  @SuppressWarnings("unchecked")
  private final Managed_fetch_request<Managed_document> createFetchRequest(String entityName)
  {
    return new Managed_fetch_request.ManagedDocumentFetchRequest<>(entityName);
  }

  /**
   * A new array is returned on each call, so callers cannot change the list seen by later calls.
   */
  public String[] getEntityNames()
  {
    return new String[] { "Person", "Broker" };
  }

  /**
   * Detects the configured backend databases.
   * 
   * @return
   */
  private Collection<Persistent_store> getConfiguredStores()
  {
    return managed_context
        .getPersistentStores(REMOTE_PERSISTENT_STORE_IDENTIFIER);
  }

  /**
   * Initiates the synchronization with all configured backend databases. This
   * will fetch all data from backend and store the data in the local storage.
   * 
   * @throws Managed_exception
   */
  public void syncAll() throws Managed_exception {
    // Stores are synced one after another. A Managed_exception from one store stops the loop, and
    // later stores are not synced.
    for (Persistent_store persistent_store : getConfiguredStores()) {
      sync(persistent_store, getEntityNames());
    }
  }

  /**
   * Clears the local ima-sync data.
   * 
   * @throws Exception
   */
  public void clearAll() throws Exception {
    // delete all entity data
    ((Query_persistent_store) managed_context.getDefaultPersistentStore())
        .remove_all_by_entity_name(Sets.newHashSet(getEntityNames()));
    // delete the cache index
    ((Query_persistent_store) managed_context.getDefaultPersistentStore())
        .remove_all_by_entity_name("cache");

    // delete the local storage
    idMappingQueue.clear();
    // The queue and the in-memory table are both cleared, so the next construction replays
    // nothing. Clearing only one of them would let the two disagree.
    idMappingStorage.clear();
    
    // clear the cache
    managed_context.clear();
    // clear the transaction history for the client
    ((Query_persistent_store) managed_context.getDefaultPersistentStore())
        .remove_all_by_entity_name(Sets.newHashSet("Log"));
  }

  /**
   * Initiates a request to ima sync to clear its database.
   */
  public void clearImaSync()
  {
    // Every failure, including an error element in the response, is rethrown wrapped in a
    // RuntimeException with the same message.
    try
    {
      IMA_msg_handler ima_msg_handler = (IMA_msg_handler) Objects.cast(Application
          .getInstance().getBean("syncMessageHandler"));
      MessagingConfiguration configuration = (MessagingConfiguration) Objects.cast(ima_msg_handler.getConfiguration());
      
      IMA_message response;
      
      IMA_message ima_message = MessagingFactory.createMessage(
          "", "", "ImaSyncClearRequest");
      ima_message.appendBodyElement("action").setValue("delete_db");
  
      // credentials for sync message
      TokenManager tokenManager = new TokenManager(configuration);
      Token token;
      try {
        // Only TOKEN_EMPTY, TOKEN_EXPIRED and TOKEN_INVALID trigger one retry after the stored
        // token is reset. Any other code is rethrown. A failure of the retry propagates.
        token = tokenManager.getToken();
      } catch (TokenRequestException e) {
        if ("TOKEN_EMPTY".equals(e.getCode()) || "TOKEN_EXPIRED".equals(e.getCode()) || "TOKEN_INVALID".equals(e.getCode())) {
          // Cleaning up of local stores (token fields) is neccessary
          configuration.setToken(null);
          token = tokenManager.getToken();
        }else
          throw e;
      }
      Element cred = new Element("cred");
      ima_message.appendBodyElement(cred);
      cred.setAttributeValue("token", token.getIdentifier());
  
      response = ima_msg_handler.message(ima_message);
      // A reply containing /response/error counts as a failure even though the message call itself
      // returned normally.
      Element error =  response.queryElement("/response/error");
      if(error != null)
        throw new RuntimeException(error.getValue());
    }
    catch (Exception x)
    {
      throw new RuntimeException("Requesting ImaSyncClearRequest failed", x);
    }
  }
  
  /**
   * Provides access to the persistent queue of id mappings.
   * 
   * @return
   */
  public File_object_queue<IdMapEntry> getIdMappingQueue() {
    return idMappingQueue;
  }

  /**
   * The container that is used to map the primary key of a jdbc id to the
   * database id (available on the client).
   * 
   * @return
   */
  public IdMappingStorage getIdMappingStorage() {
    return idMappingStorage;
  }

  /**
   * Returns the container for the users.
   * 
   * @return
   */
  public UserContainer getUserContainer() {
    return users;
  }

  /**
   * Fetches all documents of the given entities from the store and copies
   * them into the shadow store.
   * 
   * @param persistent_store
   * @param entityNames
   * @throws Managed_exception
   */
  public void sync(Persistent_store persistent_store, String... entityNames)
      throws Managed_exception
  {
    String sharedPath = "/db/ima/";

    // With no entity names, nothing is fetched or stored.
    for (String entityName : entityNames) {

      Fetch_request_result<Managed_document> result = persistent_store
          .execute(createFetchRequest(entityName));

      for (Managed_document managed_document : result) {

        managed_document.turn_into(Managed_document.StateType.RICH);

        Managed_document_id sourceId = managed_document.id();
        // The target id reuses the source document id under /db/ima/, so syncing the same source
        // document again yields the same target id.
        Managed_document_id targetId = new Managed_document_id(sharedPath,
            entityName, null, sourceId.document_id(), "xml");

        XmlDocument xmlDocument = managed_document.xml_root_element()
            .owner_document();
        Document doc = new Document(xmlDocument);
        // The id and config attributes are written to the root element before that root is
        // attached to the new config document and stored.
        doc.getRootElement().setAttributeValue("id", targetId.absolute_id());
        doc.getRootElement().setAttributeValue("config",
            "evvemex/ima/person/1.2/config.xml");
        Managed_document configDocument = managed_context.create("config");
        configDocument.xml_root_element(xmlDocument);
        shadowPersistentStore.store(configDocument, File_line
            .file_line("sync"));
      }
    }

  }

  /**
   * The operation that can be performed on the local data.
   * 
   */
  public static enum LogOperation {
    INSERT, UPDATE, DELETE
  };

  /**
   * A single log entry for an entity. It is used to identify the objects that
   * have been modified on the client. The modified values are not part of the
   * log entry, instead the modified objects are retrieved based on the type and
   * the id stored in the entry.
   * 
   */
  public static class ShadowStorageLogEntry implements Serializable {
    private final Managed_document_id id;
    private final LogOperation        operation;

    public ShadowStorageLogEntry(Managed_document_id id,
        LogOperation operation)
    {
      this.id = id;
      this.operation = operation;
    }

    public Managed_document_id getManagedId() {
      return id;
    }

    public LogOperation getOperation() {
      return operation;
    }

    @Override
    public String toString() {
      // Only the id is printed. The operation is not part of the text, and a null id throws here.
      return id.toString();
    }
  }

  public static class ClientModificationEntry implements Serializable {
    /**
     * The Ima id of the entry
     */
    private String             id;
    /**
     * The xml content of the entry
     */
    private final String        xml;
    /**
     * The operation performed.
     */
    private final LogOperation operation;

    public ClientModificationEntry(String id, XmlDocument xml,
        LogOperation operation) {
      this.id = id;
      this.xml = xml.serialize();
      this.operation = operation;
    }

    /**
     * Entries built with this constructor have no id, so getId() returns null for them.
     */
    public ClientModificationEntry(String xml, LogOperation operation) {
      this.xml = xml;
      this.operation = operation;
    }

    public String getId() {
      return id;
    }

    /**
     * Gets the xml content that is associated with the entity referenced by
     * this log entry.
     * 
     * @return
     */
    public String getXmlContent() {
      return xml;
    }

    public LogOperation getOperation() {
      return operation;
    }
  }

  /**
   * Constructor order is (clientId, globalId). ImaSyncContext puts these into the mapping table
   * the other way round, keyed by global id.
   */
  public static class IdMapEntry implements Serializable {
    private final String clientId;
    private final String globalId;

    public IdMapEntry(String clientId, String globalId) {
      this.clientId = clientId;
      this.globalId = globalId;
    }

    public String getClientId() {
      return clientId;
    }

    public String getGlobalId() {
      return globalId;
    }
  }
}
