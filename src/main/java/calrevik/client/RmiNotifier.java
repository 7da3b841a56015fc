package calrevik.client;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import calrevik.data.Result;
import calrevik.data.CalrevikEvent;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.rmiapi.RmiSession;

/**
 * Internal listener for RMI results, forwarding them to the client.
 */
public class RmiNotifier extends UnicastRemoteObject
implements RmiResultReceiver {
    /**
     * The client that does host this receiver.
     */
    protected RmiClient listener = null;

    /**
     * Constructor.
     * @param listener the client that does host this receiver
     */
    public RmiNotifier(RmiClient listener) throws RemoteException {
        // The UnicastRemoteObject constructor has already exported this object, so callbacks may
        // arrive from here on.
        this.listener = listener;
    }

    /**
     * Performs cleanup action when the client is closed.
     */
    public void dispose() {
        try {
            // force true unexports even while calls are in progress. NoSuchObjectException, thrown
            // when it is not exported, is ignored so that dispose can be repeated.
            unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            // silently ignore.
        }

        this.listener = null;
    }

    /**
     * Notifies a query listener that a result has been received.
     * @param session the session on behalf of which the results have been
     * collected
     * @param queryId the id of the query the result is for.
     * @param server the name of the server where results are coming from
     * @param results the <code>Result</code> (may not be the only result
     * sent for this query)
     * @throws RemoteException if the remote call of a client throws an
     * exception.
     */
    public void resultsReceived(RmiSession session, long queryId, String server,
        Result[] results) throws RemoteException {
        // Copies the array into a Vector in the same order. An empty array gives an empty Vector.
        Vector resultVector = new Vector(results.length);

        for (int i = 0; i < results.length; i++) {
            resultVector.addElement(results[i]);
        }

        this.listener.dispatchResult(queryId, server, resultVector);
    }

    /**
     * Notifies a query listener that an event has been received.
     * @param session the session on behalf of which the results have been
     * collected
     * @throws RemoteException in case of remote execution failure.
     */
    public void eventReceived(RmiSession session, long queryId, CalrevikEvent event)
    throws RemoteException {
        // Only the event is forwarded; the session and queryId are dropped.
        this.listener.dispatchEvent(event);
    }

    /**
     * Notifies a session that a result been completely transfered to the client.
     * @param session the session on behalf of which the results have been
     * collected
     * @param queryId the id of the completed query
     * @throws RemoteException in case of remote execution failure.
     */
    public void queryCompleted(RmiSession session, long queryId)
    throws RemoteException {
        this.listener.dispatchSearchCompleted(queryId);
    }

    /**
     * Notifies a session that a query control was restored by a server.
     * @param session the session on behalf of which the results have been
     * collected
     * @param control the new control to replace the old one.
     * @throws RemoteException in case of remote execution failure.
     */
    public void queryRestored(RmiSession session, QueryControl control)
    throws RemoteException {
        // The control must be a QueryControlImpl, or the cast throws ClassCastException.
        this.listener.restoreQuery((QueryControlImpl) control);
    }
}
