/*
 * Declares client session events: a connection by callback, and query migration and disconnection
 * by account id.
 */
package calrevik.server.query;

import calrevik.server.communication.ClientCallback;

public interface ClientListener {
	void connected(ClientCallback delegate);
	void migrateQueries (long accountId);
	void disconnected(long accountId);
}
