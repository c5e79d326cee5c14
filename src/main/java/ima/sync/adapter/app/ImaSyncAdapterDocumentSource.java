/*
 * Serves as the adapter's sync source and also handles the id mapping exchange with the server.
 * Incoming items are logged for every user as INSERT or UPDATE, depending on whether the document
 * already exists; removals are logged as DELETE. Only set items are then passed on to the parent.
 * handleMappings drains the context's id mapping queue. requestGlobalIdMappings asks the sync
 * server over messaging for mappings, converting between document ids and the encoded server form.
 */
package ima.sync.adapter.app;

import fad.app.impl.Application;
import fad.lang.Types;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.messaging.config.MessagingConfiguration;
import fad.syncml.SyncException;
import fad.syncml.Sync_item;
import fad.syncml.Sync_mgr;
import fad.token.Token;
import fad.token.TokenManager;
import fad.token.TokenRequestException;
import fad.util.Assert;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import fusion.lang.Objects;

import ima.sync.IMA_sync;
import ima.sync.IMA_sync_source;
import ima.sync.adapter.soap.UserContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;

/**
 * Sync source that records every incoming document change in the shadow storage log of each user.
 * The sync source of the adapter's sync (IMA_sync_app_advisor).
 */
public class ImaSyncAdapterDocumentSource extends IMA_sync_source {

    /**
     * Taken from the advisor on first use. If the advisor has not built its context yet, the value
     * stays null and is fetched again on the next call.
     */
    private static ImaSyncContext imaSyncContext;

    public ImaSyncAdapterDocumentSource(IMA_sync ima_sync) {
		super(ima_sync);
	}

    public ImaSyncAdapterDocumentSource(IMA_sync ima_sync, Optional<Long> last_anchor) {
		super(ima_sync, last_anchor);
	}
	
	@Override
	public void setSyncStarted() {
		super.setSyncStarted();
	}
	
	@Override
	public void setSyncFinished() {
		super.setSyncFinished();
	}
	
	/**
	 * Dokument-Operation in Shadow-Storage-Log eintragen
	 * @param sync
	 * @param item
	 * @param flags
	 * @throws SyncException
	 */
	@Override
	public Sync_item setSyncItem(Sync_mgr sync, Sync_item item, int flags) throws SyncException {
		// An id that cannot be parsed aborts the item with a SyncException.
		String standardId = convertServerId(item.key());
		Managed_document_id id = null;
		try {
			id = Managed_document_id.get(standardId);
		} catch (Invalid_document_id_error e) {
			throw new SyncException(e);
		}
		// The existence check runs before super.setSyncItem stores the item, so a new document is
		// logged as INSERT and a stored one as UPDATE. A lookup error counts as not existing.
		if (documentExists(id)) {
	        for (UserContext serviceContext : getImaSyncContext().getUserContainer().getUsers()) {
	            serviceContext.getShadowStorageLog().add(
	                    new UserContext.ShadowStorageLogEntry(id, UserContext.LogOperation.UPDATE));	            
	        }
	    } else {
	        for (UserContext serviceContext : getImaSyncContext().getUserContainer().getUsers()) {
	            serviceContext.getShadowStorageLog().add(
	                    new UserContext.ShadowStorageLogEntry(id, UserContext.LogOperation.INSERT));            
	        }	        
	    }
		return super.setSyncItem(sync, item, flags);
	}
	
	@Override
	public Sync_item removeSyncItem(Sync_item item) {
    	Managed_document_id id = null;
    	try {
			// Unlike setSyncItem, the key is used without conversion, and an invalid id escapes as
			// a RuntimeException.
			id = Managed_document_id.get(item.key());
		} catch (Invalid_document_id_error e) {
			throw new RuntimeException(e);
		}
    	
        for (UserContext serviceContext : getImaSyncContext().getUserContainer().getUsers()) {
            serviceContext.getShadowStorageLog().add(
                    new UserContext.ShadowStorageLogEntry(id, UserContext.LogOperation.DELETE));
        }

        // The deletion is only logged: the parent is not called, and the item comes back as
        // received.
        return item;
    }

	/**
	 * true wenn ein dokument mit der ID bereits existiert
	 * @param docId
	 * @return
	 */
	private static boolean documentExists(Managed_document_id docId) {
		try {
			return getImaSyncContext().getDocumentContext().existing(docId) != null;
		} catch (Managed_exception me) {
			Assert.debug(me);
		}
		return false;
	}

	/**
	 * Kodierte ID Darstellung in Dokument-ID konvertieren
	 * @param serverId
	 * @return
	 */
	private static String convertFromServerId(String serverId) {
	    // xml/ABCD/EFGH/IJKL/MNOP
	    // xml/ABCD/EFGH/IJKL/MNOP/TZ
	    // Encoded ID
		String path = serverId.split(",")[0].split("/", 2)[1];
		return path.replace("^xml", "").replace("/", "").replace("$", "/") + ".xml";
	}
	
	/**
	 * Dokument-ID in kodierte ID Darstellung konvertieren
	 * @param clientId
	 * @return
	 */
	private static String convertToServerId(String clientId) {
		String src = clientId;
		if (src.endsWith(".xml")) {
			src = src.substring(0, src.length() - 4);
		}
		// ID ohne Dateideskriptor und Extension
		String fileString = src.replace('/', '$');
		StringBuilder buf = new StringBuilder("xml/");
		for (int j = 0; j < fileString.length() - 3; j += 4) {
		    if (j > 0) {
		        buf.append('/');
		    }
		    buf.append(fileString, j, j + 4);
		}
		int part = fileString.length() % 4;
		if (part > 0) {
		    buf.append('/').append(fileString.substring(fileString.length() - part)); 
		}
		return buf.toString();
	}
	
	@Override
	public Map<String, String> handleMappings(Map<String, String> idMappings) {
		// Entries are taken off the queue until remove returns null, so each one is consumed. The
		// keys are client ids and the values are global ids in encoded server form.
		Map<String, String> mappings = new HashMap<String, String>(getImaSyncContext().getIdMappingQueue().size());
	    ImaSyncContext.IdMapEntry ent;
	    try {
	        while ((ent = getImaSyncContext().getIdMappingQueue().remove()) != null) {
	            mappings.put(ent.getClientId(), convertToServerId(ent.getGlobalId()));
	        }
	    } catch (Exception exc) {
	    	throw new RuntimeException(exc);
	    }
	        
	    return mappings;
	}

	/**
     * Returns imaSyncContext.
     *
     * @return the imaSyncContext
     */
    private static ImaSyncContext getImaSyncContext() {
        if (imaSyncContext == null) {
            imaSyncContext = IMA_sync_app_advisor.class.cast(Application.app_advisor()).imaSyncContext;
        }
        return imaSyncContext;
    }	
    
    /**
     * Ursprüngliche mappings von Server requesten
     */
    
    public static enum GlobalIdMappingAction {
    	GLOBAL_TO_LOCAL("globalToLocal"),
    	LOCAL_TO_GLOBAL("localToGlobal"),
    	ALL_MAPPINGS("allMappings");
    	
    	private final String command;
    	
    	private GlobalIdMappingAction(String command) {
			this.command = command;
		}
    	
    	public String getCommand() {
    		return this.command;
    	}
    }
    
    public static boolean isSyncEnabled() {
    	if (Application.app_advisor() == null 
    			|| Application.app_advisor().getUserData() == null) {
    		return false;
    	}
    	return Types.bool(Application.app_advisor().getUserData().getValue("/*/Invedaweb/Sync"));
    }
    
    public static Map<String, String> requestGlobalIdMappings() {
		return requestGlobalIdMappings(GlobalIdMappingAction.ALL_MAPPINGS, null);    	
    }
    
    public static Map<String, String> requestGlobalIdMappings(GlobalIdMappingAction action, Set<String> globalIds) {
    	if (!isSyncEnabled()) {
    		return Collections.emptyMap();
    	}
    	
    	try {

			IMA_msg_handler msgHandler = (IMA_msg_handler) Objects.cast(Application.getInstance().getBean("syncMessageHandler"));
			MessagingConfiguration config = (MessagingConfiguration) Objects.cast(msgHandler.getConfiguration());
			
			IMA_message msg = MessagingFactory.createMessage("", "", "GlobalIdMappingRequest");
			msg.appendBodyElement("action").setValue(action.getCommand());			
			// For the two directed actions, each id becomes an id element, so globalIds must not
			// be null. With GLOBAL_TO_LOCAL, each id is first encoded by convertToServerId.
			if (action != GlobalIdMappingAction.ALL_MAPPINGS) {
				for (String globalId : globalIds) {
					Element idNode = new Element("id");
					msg.appendBodyElement(idNode);				
					if (action == GlobalIdMappingAction.GLOBAL_TO_LOCAL) {
						globalId = convertToServerId(globalId);
					}
					idNode.setValue(globalId);
				}
			}
			TokenManager tkMgr = new TokenManager(config);
			Token token;
			try {
				token = tkMgr.getToken();
			} catch (TokenRequestException e) {
				// A token reported as empty, expired or invalid is cleared from the configuration
				// and requested once more. Any other token error, or a second failure, propagates.
				if ("TOKEN_EMPTY".equals(e.getCode())
						|| "TOKEN_EXPIRED".equals(e.getCode())
						|| "TOKEN_INVALID".equals(e.getCode())) {
					config.setToken(null);
					token = tkMgr.getToken();
				} else {
					throw e;
				}
			}
			
			Element credNode = new Element("cred");
			msg.appendBodyElement(credNode);				
			credNode.setAttributeValue("token", token.getIdentifier());

			msg = msgHandler.message(msg);
			
			Element error = msg.queryElement("/response/error");
			if (error != null) {
				throw new RuntimeException(error.getValue());
			}
			
			List<Node> mapNodes = msg.query("/response/map");
			Map<String, String> result = new HashMap<String, String>();
			for (Node mapNode : mapNodes) {
				String key = mapNode.queryValue("@id");
				String value = mapNode.getValue();
				// Each map element's id attribute is the key and its text is the value. The
				// server-form side is decoded: the value for LOCAL_TO_GLOBAL, and the key for the
				// other two actions.
				if (action == GlobalIdMappingAction.LOCAL_TO_GLOBAL) {
					value = convertFromServerId(value);
				} else if (action == GlobalIdMappingAction.GLOBAL_TO_LOCAL
						|| action == GlobalIdMappingAction.ALL_MAPPINGS) {
					key = convertFromServerId(key);
				}
				
				result.put(key, value);
			}
			 
    		return result;
		} catch (Exception e) {
			// Every failure, including an error element in the response, ends in this one
			// RuntimeException with a fixed message and no cause.
			throw new RuntimeException("Requesting GlobalIdMappings failed");
		}
    }
    
}
