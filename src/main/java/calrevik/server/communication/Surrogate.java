package calrevik.server.communication;

import calrevik.data.QueryImpl;
import calrevik.server.QueryContext;
import calrevik.server.TrimmerLog;
import calrevik.server.query.QueryManager;
import calrevik.storeapi.Account;

/**
 * Handle and manage client connections. A surrogate object will be created for every client to represent that client.
 */
public abstract class Surrogate implements ClientCallback, ClientConnection {
    /** Manages communication sessions between clients and queries. */
    protected CommunicationManager handler;
    /** Processes client request. */
    protected QueryManager sink;
    /** Client session uid. */
    protected long clientUid;
    /** Client credentials. */
    protected Account account;
    /** Stores the state of this instance. */
    protected int state;
    /** Whether the surrogate is active. */
    protected boolean ready;
    /** Textual description of this surrogate. */
    protected String description;
    /** Name used to identify the output of this surrogate in the log. */
    protected String logName;
    /** Object for locking the state field */
    protected final Object stateLock = new Object();
    /** Object for locking on waiting for the initialization */
    protected final Object initLock = new Object();
    
    /** Object is being initialized. */
    protected static final int STATE_INITIALIZING = 0;
    /** Object has been initialized and is ready to process requests or about to be processed. */
    protected static final int STATE_CONNECTED = 1;
    /** Object is being shutdown. */
    protected static final int STATE_DISCONNECTING = 2;
    /** Object has been shutdown. */
    protected static final int STATE_DISCONNECTED = 3;
    /** Object is waiting to be shutdown. */
    protected static final int STATE_ZOMBIE = 4;
    /**
     * Maximum time to wait for initialization, in milliseconds.
     */
    protected int initTimeoutMillis = 5 * 1000;

    public Surrogate() {
        handler = null;
        sink = null;
        clientUid = 0;
        account = null;
        state = STATE_INITIALIZING;
        ready = false;
        description = null;
        logName = null;
    }

    /**
     * Returns the client credentials.
     *
     * @return Account
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Marks the surrogate as connected and logs the connection.
     */
    public void release() {
        // Connected
        setState(STATE_CONNECTED);
        // CONNECT is logged on every call, even when the state was already connected.
        log("CONNECT", null);
    }

    /**
     * Return this object's session id.
     *
     * @return long
     */
    public long getSessionId() {
        return clientUid;
    }

    /**
     * Returns true if the surrogate is ready to process requests or in the process of processing a request.
     *
     * @return boolean
     */
    public boolean isActive() {
        return ready;
    }


    public void close() {
        // close() is a no-op once the surrogate is disconnected, so SHUTDOWN is logged at most
        // once per disconnect.
        if (getState() != STATE_DISCONNECTED) {
            log("SHUTDOWN", null);
            // Disconnected
            setState(STATE_DISCONNECTED);
        }
    }

    /**
     * Specify the source name to use in logs (ie. X-Source).
     *
     * @return String
     */
    protected abstract String getSourceName();

    /**
     * Clears references before the object is collected.
     *
     * @exception Throwable
     */
    public void finalize() throws Throwable {
        clearReferences();
        // Inform garbage collector.
        super.finalize();
    }

    /**
     * Clears the references held by this surrogate.
     *
     */
    protected void clearReferences() {
        account = null;
        handler = null;
        sink = null;
    }



    /**
     * Returns true if the supplied client uid derived query uid matches the embedded client uid.
     *
     * @param uid
     * the query unique id or client session id from which the client uid will be extracted from
     *
     * @return boolean
     */
    protected boolean matchesClient(long uid) {
        // Compares only the client part extracted from the uid, so every query uid of this client
        // matches.
        return QueryImpl.extractClientUid(uid) == clientUid;
    }

    /**
     * Returns the description/name of this surrogate.
     *
     * @return String
     */
    protected String getLogName() {
        return logName;
    }

    /**
     * Set the description/name of the surrogate.
     * 
     * @param name the name of the surrogate
     */
    protected void setLogName(String name) {
        logName = name;
    }

    /**
     * Updates the contents of logName to reflect the current state of affairs.
     */
    protected void reportState() {
        // Produces text such as "desc state:connected)". A null description shows as "null".
        setLogName(description + " state:" + describeState(state) + ")");
    }

    /**
     * Returns the current state of the surrogate.
     */
    protected int getState() {
        synchronized (stateLock) {
            return state;
            }
    }
    /**
     * Set the state of the surrogate. Changing the state when the new state is equivalent to the current state
     * has no effect. Moving to the disconnected state ends the session, logs it and clears the references.
     */
    protected void setState(int state) {
        int previous = this.state;
        synchronized (stateLock) {
            // The comparison and assignment are made together under stateLock, so of two threads
            // setting the same state only one goes on.
            if (this.state == state) {
                return; }
            this.state = state;
            reportState();
            }

        switch (this.state) {
        case STATE_DISCONNECTED:
            // endSession must run before clearReferences, which sets handler to null. The
            // comparison above makes this block run once per move into STATE_DISCONNECTED.
            if (null != handler)
                handler.endSession(clientUid);
            log("DISCONNECT", null);
            // Do cleanup...
            clearReferences();
            break;

        }
    }

    protected void awaitInitialization() {
        if (getState() == STATE_INITIALIZING) {
            synchronized (initLock) {
                try {
                    // Waits at most initTimeoutMillis. The default is 5 * 1000 = 5000 ms, and a
                    // notify on initLock ends the wait early. An interrupt is ignored, and the
                    // state is checked again below.
                    initLock.wait(initTimeoutMillis);
                    } catch (InterruptedException e1) {
                        }
                }
            if (getState() == STATE_INITIALIZING) {
                TrimmerLog.errorMsg("Maximum initialization time reached for Surrogate. Self shutting down. Surrogate details: " + this);
                // A surrogate still initializing after the wait closes itself, which ends its
                // session.
                close();
                }
            }
    }

    /**
     * Performs a surrogate related log. Checks all for invalid or not currently set fields.
     *
     * @param method String - Method Field
     * @param uri String - URI Field (not required)
     */
    protected void log(String method, String uri) {
        String source = getSourceName();
        // With no URI given, the session id is logged in its place.
        if (uri == null) uri = Long.toString(clientUid);
        TrimmerLog.log(source, getLogName(), method, uri, "HTTP/1.0", "200", 0);
        }

    /**
     * Return a string describing the surrogate state.
     *
     * @param state int
     *
     * @return String
     */
    protected String describeState(int state) {
        switch (state) {
        case STATE_INITIALIZING:
            return "initializing";

        case STATE_CONNECTED:
            return "connected";

        case STATE_DISCONNECTING:
            return "disconnecting";

        case STATE_DISCONNECTED:
            return "disconnected";

        case STATE_ZOMBIE:
            return "zombie";

        default:
            return "UNKNOWN";
            }
    }

    /**
     * Log query and credentials.
     *
     * @param context QueryContext
     */
    protected void logQuery(QueryContext context) {
        TrimmerLog.queryMsg(context.getQuery(), context.getAccount());
        }
}
