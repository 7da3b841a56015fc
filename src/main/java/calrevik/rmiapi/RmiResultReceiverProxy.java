package calrevik.rmiapi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import calrevik.client.QueryControl;
import calrevik.data.CalrevikEvent;
import calrevik.data.Result;

/**
 * Exported result receiver forwarding the calls of the server to a local
 * receiver. It is exported with its static stub
 * {@link RmiResultReceiverProxy_Stub}, by whose name the server knows it as
 * a built-in receiver.
 */
public class RmiResultReceiverProxy extends UnicastRemoteObject
    implements RmiResultReceiver {
    private LocalResultReceiver receiver;

    public RmiResultReceiverProxy(LocalResultReceiver receiver) throws RemoteException, RmiConfigurationException {
        super(0, ECIRmiSocketFactories.access().getClientFactory(), ECIRmiSocketFactories.access().getServerFactory());
        this.receiver = receiver;
    }

    public void resultsReceived(RmiSession session, long queryId, String backend, Result[] results) throws RemoteException {
        receiver.resultsReceived(session, queryId, backend, results);
    }

    public void eventReceived(RmiSession session, long queryId, CalrevikEvent event) throws RemoteException {
        receiver.eventReceived(session, queryId, event);
    }

    public void queryCompleted(RmiSession session, long queryId) throws RemoteException {
        receiver.queryCompleted(session, queryId);
    }

    public void queryRestored(RmiSession session, QueryControl control) throws RemoteException {
        receiver.queryRestored(session, control);
    }
}
