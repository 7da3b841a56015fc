package calrevik.client;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import calrevik.data.Attribute;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.Domain;
import calrevik.data.EditableQuery;
import calrevik.data.Query;
import calrevik.data.Result;
import calrevik.data.CalrevikEvent;
import calrevik.rmiapi.LocalResultReceiver;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiConfigurationException;
import calrevik.rmiapi.RmiResultReceiverProxy;
import calrevik.rmiapi.RmiSession;

/**
 * Runs one blocking search at a time. Result callbacks arrive through receiverProxy and
 * synchronize on this, the same monitor the search waits on.
 */
public class SingleQueryManager implements LocalResultReceiver {
    private BasicClient client;
    /**
     * Holds Result objects when attributeName is null, and distinct String values otherwise.
     */
    private List results;
    private String attributeName;
    private RmiResultReceiverProxy receiverProxy;
    private boolean completed;

    /**
     * Creates a single-query manager for a given client.
     *
     * @param client the client on which the query will be based.
     */
    public SingleQueryManager(BasicClient client) throws RemoteException {
        try {
            receiverProxy = new RmiResultReceiverProxy(this);
        } catch (RmiConfigurationException e) {
            throw new RemoteException("Cannot configure RMI", e);
        }

        this.client = client;
    }

    /**
     * Creates a new query.
     *
     * @return a new query.
     * @exception ClientException if the query cannot be created.
     */
    public EditableQuery createQuery() throws ClientException {
        try {
            return (DataFactory.createQuery(client.generateQueryId()));
        } catch (RmiApiException e) {
            throw new ClientException("Unable to create query", e);
        } catch (DataException e) {
            throw new ClientException("Unable to create query", e);
        } catch (Exception e) {
            throw new ClientException("Unable to create query", e);
        }
    }

    public Domain getDomain2(String domainName) throws ClientException {
        try {
            return client.getRmiApi()
                         .getDomainHierarchy()
                         .getDomain(domainName);
        } catch (Exception e) {
            // The cause is not kept; only the domain name is reported.
            throw new ClientException("Unable to get domain [" + domainName +
                "]");
        }
    }

    public String getProperty(String name) throws ClientException {
        try {
            return client.getProperty(name);
        } catch (DataException e) {
            throw new ClientException("Unable to get property [" + name + "]");
        } catch (Exception e) {
            throw new ClientException("Unable to get property [" + name + "]");
        }
    }

    /**
     * Searches for a given query, waiting for all the results for a given
     * amount of time in seconds. Results are returned as a list of Result.
     *
     * @param query the query to use for the search.
     * @param time the number of seconds to wait for a server to answer.
     * @return a <code>List</code> of <code>Result</code>.
     * @throws ClientException in case of error.
     */
    public synchronized List search(Query query, int time)
        throws ClientException {
        return (searchByAttribute(query, null, time));
    }

    /**
     * Searches for a given query, waiting for all the results for a given
     * amount of time in seconds. Results are then filtered for a given attribute
     * and the distinct values of this attribute are collected as a
     * <code>List</code>.
     *
     * @param query the query to use for the search.
     * @param attribute the name of the attribute to collect.
     * @param time the number of seconds to wait for a server to answer.
     * @return a <code>List</code> of <code>String</code>.
     * @throws ClientException in case of error.
     */
    public synchronized List searchByAttribute(Query query, String attribute,
        int time) throws ClientException {
        try {
            // Per-search state is reset while holding the monitor, before the search is launched.
            results = new ArrayList();
            attributeName = attribute;
            completed = false;

            // Connect to RMI and launch the search.
            RmiApi api;

            try {
                api = client.getRmiApi();
                // On a RemoteException the session is refreshed and the call retried once. A
                // second failure goes to the outer catch.
                api.search(query, receiverProxy, true, client.ensureSession());
            } catch (RemoteException e) {
                client.refreshSession();
                api = client.getRmiApi();
                api.search(query, receiverProxy, true, client.ensureSession());
            }

            // Wait for completion.
            try {
                // wait releases the monitor, so the callbacks can add results and signal
                // completion. time is in seconds, so 30 gives 30000 ms. 0 waits with no limit, a
                // negative value throws IllegalArgumentException, and values above 2147483
                // overflow the int product.
                this.wait(time * 1000);

                // A timeout or wakeup without completion counts as expiry. There is a single wait,
                // not a loop.
                if (!completed) {
                    // Thrown so that expiry and a real interrupt share the stop logic below.
                    throw new InterruptedException();
                }
            } catch (InterruptedException e) {
                // Interrupted or expired: stop the search.
                try {
                    // Stopping uses the same retry-once pattern as launching the search.
                    api.stopSearch(query.getUid(), client.ensureSession());
                } catch (RemoteException e2) {
                    client.refreshSession();
                    client.getRmiApi().stopSearch(query.getUid(),
                        client.ensureSession());
                }

                // Partial results count as success and are returned; only an empty list fails.
                // This ClientException is caught by the outer catch and rewrapped as "Unable to
                // perform search".
                if (results.size() == 0) {
                    throw new ClientException("Search expired after " + time +
                        " seconds.");
                }
            }
        } catch (RmiApiException e) {
            throw new ClientException("Unable to perform search", e);
        } catch (Exception e) {
            throw new ClientException("Unable to perform search", e);
        }

        // Returns a copy, so callbacks arriving later do not change the caller's list.
        return (new ArrayList(results));
    }

    public synchronized void resultsReceived(RmiSession session, long queryId,
        String domainName, Result[] receivedResults) throws RemoteException {
        for (int i = 0; i < receivedResults.length; i++) {
            Result oneResult = receivedResults[i];

            if (attributeName == null) {
                results.add(oneResult);
            } else {
                Attribute attribute = oneResult.getAttribute(attributeName);

                if (attribute != null) {
                    String value = attribute.getValue();

                    // Keeps distinct values in first-seen order. contains scans the list, so cost
                    // grows with the number of distinct values.
                    if (!results.contains(value)) {
                        results.add(value);
                    }
                }
            }
        }
    }

    /**
     * Events are ignored; only results and completion matter to this manager.
     */
    public void eventReceived(RmiSession session, long queryId, CalrevikEvent event)
        throws RemoteException {
    }

    public void queryCompleted(RmiSession session, long queryId)
        throws RemoteException {
        synchronized (this) {
            // Set before notify, so the check after wait sees it once the monitor is regained.
            completed = true;
            this.notify();
        }
    }

    public void queryRestored(RmiSession session, QueryControl control)
        throws RemoteException {
    }
}
