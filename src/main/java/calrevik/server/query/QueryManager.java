/*
 * Declares the query operations a server component offers: attaching a client callback to a query
 * context, opening an embedded object for an account, removing or deleting a query by uid, and
 * saving a query control.
 */
package calrevik.server.query;

import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.client.QueryControl;
import calrevik.data.BackendSettings;
import calrevik.data.EmbeddedObjectReference;
import calrevik.server.QueryContext;
import calrevik.server.communication.ClientCallback;
import calrevik.storeapi.Account;

public interface QueryManager {

	void addConnection(ClientCallback client, QueryContext context);

	void openEmbedded(EmbeddedObjectReference ref, BackendSettings settings, EmbeddedObjectReceiver receiver, Account account) throws EmbeddedException;

	boolean removeQuery(long uid);
	
	void deleteQuery(long uid);

	void saveQuery(QueryControl control) throws QueryManagerException;

}
