package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import calrevik.client.QueryControl;
import calrevik.data.CalrevikEvent;
import calrevik.data.Result;

/**
 * Remote callback through which the server sends the results and the events
 * of the queries launched or restored by a client.
 */
public interface RmiResultReceiver extends Remote {
    void resultsReceived(RmiSession session, long queryId, String backend, Result[] results) throws RemoteException;

    void eventReceived(RmiSession session, long queryId, CalrevikEvent event) throws RemoteException;

    void queryCompleted(RmiSession session, long queryId) throws RemoteException;

    void queryRestored(RmiSession session, QueryControl control) throws RemoteException;
}
