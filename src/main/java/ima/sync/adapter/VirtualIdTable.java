/*
 * Keeps the id mappings in memory in a bidirectional map. The map is filled once at construction
 * with the mappings the sync server reports, and afterwards changes only through the storage
 * methods.
 */
package ima.sync.adapter;

import fad.collection.BidirectionalHashMap2;
import fad.collection.BidirectionalMap;

import ima.sync.adapter.app.ImaSyncAdapterDocumentSource;

import java.util.Map;

public class VirtualIdTable implements IdMappingStorage {

	private final BidirectionalMap<String, String> idMap;
	
	/**
	 * The server is asked synchronously. If sync is switched off in the user data, the request
	 * returns an empty map and the table starts empty. A failed request comes out of this
	 * constructor as a RuntimeException.
	 */
	public VirtualIdTable() {
		idMap = new BidirectionalHashMap2<String, String>();
		
		for (Map.Entry<String, String> ent : ImaSyncAdapterDocumentSource.requestGlobalIdMappings().entrySet()) {
			if (ent.getValue().contains("db/ima")) {
			}
			this.idMap.put(ent.getKey(), ent.getValue());
		}
	}

	@Override
	public String findClientId(String globalId) {
		return this.idMap.findValue(globalId);
	}

	@Override
	public String findGlobalId(String clientId) {
		return this.idMap.findKey(clientId);
	}

	@Override
	public void put(String clientId, String globalId) {
		if (globalId.contains("db/ima")) {
		}
		
		this.idMap.put(clientId, globalId);
	}
	
	@Override
	public void removeClientId(String clientId) {
		idMap.removeValue(clientId);
	}

	@Override
	public void removeGlobalId(String globalId) {
		idMap.removeKey(globalId);
	}	

	@Override
	public void clear() {
		this.idMap.clear();
	}

}
