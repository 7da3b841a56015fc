package calrevik.rmiapi;

import java.rmi.RemoteException;

import calrevik.client.QueryControl;
import calrevik.data.CalrevikEvent;
import calrevik.data.Result;

/**
 * Local twin of {@link RmiResultReceiver}: a client implements it and
 * exports it through a {@link RmiResultReceiverProxy}.
 */
public interface LocalResultReceiver {
    void resultsReceived(RmiSession session, long queryId, String backend, Result[] results) throws RemoteException;

    void eventReceived(RmiSession session, long queryId, CalrevikEvent event) throws RemoteException;

    void queryCompleted(RmiSession session, long queryId) throws RemoteException;

    void queryRestored(RmiSession session, QueryControl control) throws RemoteException;
}
