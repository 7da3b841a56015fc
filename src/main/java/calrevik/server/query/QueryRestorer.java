/*
 * Hands a server-hosted query back, by id, to a client callback; PersistenceQueryManager
 * implements it.
 */
package calrevik.server.query;

import calrevik.server.communication.ClientCallback;
import calrevik.server.communication.CommunicationException;

public interface QueryRestorer {
	void restoreQuery (long queryId, ClientCallback delegate) 
		throws QueryManagerException, CommunicationException;
}
