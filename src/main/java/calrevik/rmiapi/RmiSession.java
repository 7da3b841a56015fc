package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Session given by the server at login; every call of {@link RmiApi} made on
 * behalf of the logged-in account passes it.
 */
public interface RmiSession extends Remote {
    /**
     * @throws InvalidRmiSessionException if the session is no longer valid
     */
    void checkValidity() throws RemoteException, RmiApiException;

    /**
     * @return the id of the session, from which the client builds its query ids
     */
    long getId() throws RemoteException, RmiApiException;
}
