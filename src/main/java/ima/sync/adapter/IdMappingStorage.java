/*
 * Stores pairs of a client id and a global id, and looks up either id from the other.
 */
package ima.sync.adapter;

public interface IdMappingStorage {

	String findClientId(String globalId);

	String findGlobalId(String clientId);

	void put(String clientId, String globalId);

	void removeClientId(String clientId);

	void removeGlobalId(String globalId);

	void clear();
	
}
