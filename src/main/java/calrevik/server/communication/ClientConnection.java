package calrevik.server.communication;

import calrevik.storeapi.Account;

/**
* Represents the connection with one client
*/
public interface ClientConnection extends ClientCallback{
	/**
	 * CommunicationManager calls disconnect before close; release only from removeClient.
	 */
	public void disconnect();
	public void release();
	Account getAccount();
}
