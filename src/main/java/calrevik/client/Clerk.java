package calrevik.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import calrevik.data.AccountSettings;
import calrevik.data.DataStateException;
import calrevik.data.QueryImpl;
import calrevik.data.CalrevikEvent;
import calrevik.ui.QueryIcon;
import calrevik.ui.Calrevik;
import calrevik.util.Assert;
import calrevik.util.PeriodicTimer;
import calrevik.util.ResourceBundle;
import calrevik.util.TickListener;

/**
 * This class stands between the user interface and the server. It is
 * implemented as a thread which pend on a stream of actions, for one Query or
 * another.
 *
 */
public abstract class Clerk extends Thread implements TrimClient, TickListener {

    /**
     * setState refuses any change once STATE_EXITED is reached.
     */
    protected static final int STATE_IDLE = 0, STATE_CONNECTED = 1, STATE_LOST = 2, STATE_RECONNECTING = 3,
	    STATE_SAVING = 4, STATE_EXITED = 5;

    // Saving modes used while disconnecting
    protected final int SAVE_BACKGROUND = 1;
    /**
     * savingMode goes from SAVE_BACKGROUND to SAVE_DISCONNECTING while isConnected waits for the
     * server, then to SAVE_FINAL while it waits for the final save, and ends as SAVE_DONE or
     * SAVE_FAILED.
     */
    protected final int SAVE_DISCONNECTING = 2;
    protected final int SAVE_FINAL = 3;
    protected final int SAVE_FAILED = 4;
    protected final int SAVE_DONE = 5;

    protected int state = STATE_IDLE;

    // Current saving mode
    protected int savingMode = SAVE_BACKGROUND;

    // Variables used by the thread that is saving the state
    private Object lock = new Object();
    /**
     * Set by connect: HTTP 202 makes it false and 200 makes it true. Non-owners skip background
     * saving and are refused settings and password changes.
     */
    protected boolean owner = true;

    /**
     * The GUI peer
     */
    protected Calrevik ui = null;

    /**
     * the queries dealed by this Clerk, store as {@link QueryControl}
     */
    protected Vector queries = null;

    /**
     * The actions to be performed
     */
    protected Vector pendingActions = null;

    /**
     * The query whose results are being received
     */
    protected QueryControlImpl currentQuery = null;

    /**
     * The uid given by the server
     */
    protected long accountUid = -1;

    /**
     * A counter that is used for creating unique queries ids: when a new
     * QueryControl object is created, this counter is used to create an id for
     * the query, and this counter is then incremented.
     */
    protected long queryCounter = 0;

    /**
     * Maximum quantity of active queries, for this client account.
     */
    protected int maxQueries = -1;

    /**
     * the account settings of the client. Only valid after connection
     */
    protected AccountSettings accountSettings = null;

    // Identity associated with this Clerk
    /**
     * the login of the client
     */
    protected String login = null;

    /**
     * the password of the client
     */
    protected String password = null;

    /**
     * The previous password, if any, used when changing the password
     */
    protected String previousPassword = null;

    // Variables to save the context in the background
    private PeriodicTimer backgroundSaver = null;
    /**
     * Cleared by close and set by reset. While it is false, the clerk thread neither pauses nor
     * resumes the saver.
     */
    private boolean backgroundSavingEnabled = true;

    /**
     * <code>true</code> if the client was disconnected by the server
     */
    protected boolean disconnected = false;

    /**
     * Turn this attribute to <code>true</code> to disable the final saving of
     * information
     */
    protected boolean finalSavingDisabled = false;

    /**
     * The data received after the last connect or disconnect operation
     */
    protected byte[] data = null;

    /**
     * Each failed reconnect waits RECONNECT_DELAY_SECONDS times the attempt number: 15 s, then 30
     * s. The third failure asks the user instead.
     */
    protected static final int MAX_RECONNECT_ATTEMPTS = 3;

    protected static final int RECONNECT_DELAY_SECONDS = 15;

    /**
     * The thread is started only by the first successful connect from STATE_IDLE.
     */
    Clerk() {
        super("Clerk");
        this.queries = new Vector(5, 2);
        this.pendingActions = new Vector(5, 2);
        try {
            // Lowering the priority is best effort; any exception from setPriority is ignored.
            setPriority(MIN_PRIORITY);
        } catch (Exception e) {
            // do nothing
        }
        setState(STATE_IDLE);
    }

    /**
     * Attach a {@link Calrevik} window to this <code>Clerk</code> instance
     *
     * @param h
     *            the window to connect to the clerk
     * @return <code>true</code> if queries were already created for this
     *         account (the query counter is positive)
     */
    public boolean attachWindow(Calrevik h) {
        // A null window keeps the current ui and skips onReady.
        if (h != null) {
            this.ui = h;
            // Tell query controls that their container has been set
            onReady();
        }
        // Start background context saver only if we are the owner
        if (owner) {
            startBackgroundSaver();
        }
        // A positive counter means ids were already handed out for this account.
        if (this.queryCounter > 0) {
            return true;
        }
        return false;
    }

    /**
     * Re-activate the background saving of this clerk after it has been
     * closed (using the {@link Clerk#close()} method)
     */
    public void reset() {
        if (!owner) {
            return;
        }
        this.backgroundSavingEnabled = true;
        // The saver may not exist yet if no window was attached.
        if (backgroundSaver == null) {
            startBackgroundSaver();
        }
        backgroundSaver.resume(this);
    }

    /**
     * Stop the background saving of this <code>Clerk</code> instance
     */
    public void close() {
        if (!owner) {
            return;
        }
        this.backgroundSavingEnabled = false;
        if (backgroundSaver != null) {
            backgroundSaver.pause(this);
        }
    }

    /**
     * Study an exception an decide if it should be reported immediately or not.
     *
     * @param ex
     *            exception which needs to be studied
     * @return <code>true</code> if the problem needs to be resolved later.
     */
    protected abstract boolean handleError(Exception ex);

    /**
     * disconnect from the server
     */
    protected abstract void disconnectFromServer() throws IOException;

    /**
     * Save queries and their results
     *
     * @param queries
     *            a vector of queries (where all their contexts need to be
     *            saved)
     */
    protected abstract void saveQueries(Vector queries) throws IOException;

    /**
     * Save client settings
     *
     * @param settings
     *            parameters of the account
     */
    protected abstract void saveSettings(AccountSettings settings) throws IOException;

    /**
     * Notify server from password change
     *
     * @param oldPwd
     *            current password of the account
     * @param newPwd
     *            new password of the account
     */
    protected abstract void changePasswordOnServer(String oldPwd, String newPwd) throws IOException;

    // Abstract method implemented in subclasses
    /**
     * The user interface is ready, hence the clerk can process the actions.
     */
    protected abstract void onReady();

    /**
     * start the specified query
     *
     * @param qry
     *            query controller object related to the query
     */
    protected abstract void startSearch(QueryControlImpl qry) throws IOException;

    /**
     * stop the specified query
     *
     * @param qry
     *            query controller object related to the query
     */
    protected abstract void stopSearch(QueryControlImpl qry) throws IOException;

    /**
     * delete the specified query
     *
     * @param qry
     *            query controller object related to the query
     */
    protected abstract void deleteSearch(QueryControlImpl qry) throws IOException;

    /**
     * Connects this client to a server with the specified user credential. Set
     * <code>reconnect</code> to <code>true</code> to indicate that the client is
     * trying to re-establish a lost connection.
     *
     * @param user
     *            user's login
     * @param pass
     *            password
     * @param reconnect
     *            <code>true</code> if the client is trying to re-establish a
     *            lost connection
     * @param avoidAutoClear
     *            the force flag given to {@link #connect}
     * @param properties
     *            the connection properties
     * @return the result of the connection, including its status code
     */
    public abstract DoConnectResult doConnect(String user, String pass, boolean reconnect, boolean avoidAutoClear,
	    Properties properties) throws IOException;

    /**
     * return the login of this client.
     */
    public String getServerUrl() {
	// Returns the login, which is null until the first successful connect.
	return this.login;
    }

    /**
     * @return <code>false</code> if the client is the owner of its queries
     */
    public boolean hasPendingQueries() {
	// True for a non-owner client, that is, after a connect answered HTTP 202.
	return !owner;
    }

    /**
     * return the settings of this account.
     *
     * @return {@link AccountSettings} object
     */
    public AccountSettings getAccountSettings() {
	// Return default settings if no settings are available
	if (this.accountSettings == null) {
	    // Never returns null: defaults are created and kept when no settings exist yet.
	    this.accountSettings = new AccountSettings();
	}
	return this.accountSettings;
    }

    /**
     * verify if the account settings have changed and save them accordingly
     */
    public void refreshSettings() throws ClientException {
	// Shared accounts cannot change the settings
	if (this.hasPendingQueries()) {
	    throw new ClientException("Shared accounts not allowed to change account settings");
	}
	// Check out if these settings have changed
	if (!this.getAccountSettings().needsSaving()) {
	    return;
	}
	// Ensure that we are connected now
	ensureConnected();
	// Finally try to save these new settings
	try {
	    // An I/O failure is reported to the ui as error 2 rather than thrown.
	    saveSettings(this.getAccountSettings());
	} catch (IOException ioe) {
	    this.ui.reportClientError(2);
	}
    }

    /**
     * Ensures that this client is currently connect with the server
     */
    private void ensureConnected() throws ClientException {
	// Ensure that we can access the attached server
	switch (this.getClerkState()) {
	case STATE_CONNECTED:
	    return; // Great!
	// From STATE_LOST the state moves to STATE_RECONNECTING, which wakes the clerk thread. The
	// call still throws, so the caller must try again once connected.
	case STATE_LOST:
	    setState(STATE_RECONNECTING);
	default:
	    throw new ClientException("Client not currently connected with server. Impossible to save settings at this time");
	}
    }

    /**
     * Changes the password of this account.
     *
     * @param oldPwd
     *            the old password
     * @param newPwd
     *            the new password
     * @return <code>true</code> if the old password matched
     */
    public boolean login(String oldPwd, String newPwd) throws ClientException {
	// Shared accounts cannot change their passwords
	if (this.hasPendingQueries()) {
	    throw new ClientException("Shared accounts not allowed to change their passwords");
	}
	// Ensure that this client is currently connected
	ensureConnected();
	// Check out the password and finally change it
	if (oldPwd.equals(this.password)) {
	    try {
		// Only the first unconfirmed change records the old password, so onPasswordSaved(false)
		// can put back the last confirmed one.
		if (this.previousPassword == null) {
		    this.previousPassword = this.password;
		}
		changePasswordOnServer(oldPwd, newPwd);
		// The new password is kept only when the server call returned without error.
		this.password = newPwd;
	    } catch (IOException ioe) {
		// An I/O failure is reported as error 1, and true is still returned because the old
		// password matched.
		this.ui.reportClientError(1);
	    }
	    return true;
	}
	return false;
    }

    /**
     * Connect to the server under the given credentials. It must be done once,
     * before anything can be sent to the server.
     *
     * @return HTTP status code when connection is established (possibly after a
     *         reconnection).
     * @param properties
     *            the connection properties
     */
    public int connect(String user, String pass, boolean force, Properties properties) throws IOException {
	if (getClerkState() == STATE_CONNECTED) {
	    // Already connected: no request is sent, and the status reflects ownership.
	    return this.owner ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_ACCEPTED;
	}

	// Whether this is a reconnect depends on the state, not on a parameter. Only
	// STATE_RECONNECTING passes reconnect as true to doConnect.
	boolean reconnecting = getClerkState() == STATE_RECONNECTING;
	DoConnectResult doConnectResult = doConnect(user, pass, reconnecting, force, properties);
	int status = doConnectResult.getStatus();
	if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED) {
	    // The account uid, query counter, limit and ownership are taken from the server only on a
	    // first connect. A reconnect keeps them, except for a changed uid.
	    if (!reconnecting) {
		this.accountUid = doConnectResult.getClientUid();
		this.queryCounter = doConnectResult.getQueryCounter();
		this.maxQueries = doConnectResult.getMaxQueries();
		this.owner = status == HttpURLConnection.HTTP_ACCEPTED ? false : true;
	    }

	    switch (getClerkState()) {
	    // Only from STATE_IDLE are the thread started and the credentials stored. Thread.start may
	    // be called once, so later connects only set the state.
	    case STATE_IDLE:
		setState(STATE_CONNECTED);
		this.login = user;
		this.password = pass;
		start(); // start the thread
		break;
	    default:
		setState(STATE_CONNECTED);
		break;
	    }

	    // Check out the uid and the settings sent by the server
	    if (reconnecting) {
		// A new account uid makes every query id stale. renumberQueries rebuilds each id from the
		// query's own index.
		if (doConnectResult.getClientUid() != this.accountUid) {
		    this.accountUid = doConnectResult.getClientUid();
		    renumberQueries();
		}
		// If the settings differ after a reconnect, error 2 is reported and the local settings are
		// kept.
		if (!doConnectResult.getSettings().equals(this.accountSettings)) {
		    this.ui.reportClientError(2);
		} else {
		    this.accountSettings = doConnectResult.getSettings();
		}
	    } else {
		this.accountSettings = doConnectResult.getSettings();
	    }
	}
	return status;
    }

    /**
     * Gets the data received after the (last) connect or disconnect operation.
     */
    public byte[] getSessionData() {
	return this.data;
    }

    /**
     * @return <code>false</code> if the owner client has reached his limit of
     *         queries <code>true</code> otherwize
     */
    protected boolean checkQueryLimit() {
	String msg = null;
	String[] param = { String.valueOf(this.maxQueries) };
	// Only owners are limited, and a maxQueries of zero or less means no limit. With maxQueries 5
	// and 5 queries present, the next one is refused.
	if (owner && this.queries.size() >= maxQueries && this.maxQueries > 0) {
	    msg = ResourceBundle.getCompoundMessage("Clerk.ErrorCreateNewQuery", param);
	    this.reportError(msg);
	    return false;
	}
	return true;
    }

    // Methods used by the user interface to communicate with the server via the
    // clerk
    /**
     * Creates a new <code>QueryControl</code> object and register a new icon
     * peer in this object
     *
     * @param peer
     *            the icon peer representing the query in the hub
     * @return a {@link QueryControl} object installed in <code>hub</code>,
     *         ready to be used in a form.
     */
    public QueryControl createQueryControl(QueryIcon peer) {
	if (!checkQueryLimit()) {
	    return null;
	}

	QueryControlImpl qc = null;

	// Give a unique uid to the query
	long uid = 0;
	try {
	    // The id is built from the account uid and the running counter; restoreQuery later
	    // extracts the account uid back from it.
	    uid = QueryImpl.generateId(this.accountUid, this.queryCounter);
	} catch (DataStateException dse) {
	    // On failure the error is reported, and the query is still created with uid 0.
	    dse.fillInStackTrace();
	    // Log the incorrect query
	    reportError(ResourceBundle.getMessage("Error.ContactAdmin") + "\nInternal problem: incorrect queryId " + dse);
	}
	qc = new QueryControlImpl(this.ui, uid, peer);
	// The counter advances even when id generation failed, so the next call uses a new index.
	this.queryCounter++;
	this.queries.addElement(qc);

	return qc;
    }

    /**
     * Creates a new <code>QueryControl</code> object and register a new icon
     * peer in this object
     *
     * @param control
     *            the query control representing the query in the old hub
     * @param peer
     *            the icon peer representing the query in the new hub
     * @return a {@link QueryControl} object installed in <code>hub</code>,
     *         ready to be used in a form.
     */
    public QueryControl reattachQueryIcon(QueryControl control, QueryIcon peer) {
	if (control == null) {
	    return null;
	}
	if (!checkQueryLimit()) {
	    return null;
	}

	QueryControlImpl qc = null;

	// Give a unique uid to the query
	long uid = 0;
	try {
	    uid = QueryImpl.generateId(this.accountUid, this.queryCounter);
	} catch (DataStateException dse) {
	    dse.fillInStackTrace();
	    // Log the incorrect query
	    reportError(ResourceBundle.getMessage("Error.ContactAdmin") + "\nInternal problem: incorrect queryId " + dse);
	}
	qc = new QueryControlImpl(this.ui, uid, control, peer);
	this.queryCounter++;
	this.queries.addElement(qc);

	return qc;
    }

    /**
     * Starts the specified query
     *
     * @param qc
     *            the query to start
     * @return <code>false</code> if the query has been deleted
     */
    public boolean removeQueryControl(QueryControl qc) {
	// Prevent any action on this query if it is deleted
	switch (qc.getStatus()) {
	// This enqueues a start (action 1). Action indexes are 1 start, 2 stop and 3 delete, as
	// matched in run.
	case QueryControl.DELETED:
	    return false;
	// A query that is already running is left alone and counts as success.
	case QueryControl.STARTING:
	case QueryControl.RESTARTING:
	case QueryControl.WAITING:
	case QueryControl.RECEIVING:
	    return true; // Already running
	default:
	    // Set this query as "starting"
	    ((QueryControlImpl) qc).starting();
	    // Enqueue the start action for this query
	    enqueueAction(1, qc);
	}
	return true;
    }

    /**
     * enqueue the stop action for the query
     *
     * @param qc
     *            the query to stop
     * @return <code>false</code> if the query has been deleted
     */
    public boolean pauseQuery(QueryControl qc) {
	// Prevent any action on this query if it is deleted
	switch (qc.getStatus()) {
	case QueryControl.DELETED:
	    return false;
	// Only queries that may still be active on the server are sent a stop (action 2).
	case QueryControl.NONE:
	case QueryControl.READY:
	case QueryControl.DONE:
	case QueryControl.FAILED:
	case QueryControl.STOPPING:
	case QueryControl.STOPPED:
	    return true; // Nothing can be done here...
	default:
	    // Set this query as "stopping", as it is still alive on the server
	    ((QueryControlImpl) qc).stopping();
	    // Enqueue the stop action for this query
	    enqueueAction(2, qc);
	}
	return true;
    }

    /**
     * enqueue the delete action for the query
     *
     * @param qc
     *            the query to delete
     * @return <code>false</code> if the query has been deleted
     */
    public boolean resumeQuery(QueryControl qc) {
	// Prevent any action on this query if it is deleted
	switch (qc.getStatus()) {
	case QueryControl.DELETED:
	    return false;
	// A delete (action 3) is queued for every state except DELETED. Only states that may be live
	// on the server are first marked as deleting.
	case QueryControl.NONE:
	case QueryControl.READY:
	case QueryControl.DONE:
	case QueryControl.FAILED:
	    break; // Nothing to be checked
	default:
	    // Set this query as "deleting", as it is still alive on the server
	    ((QueryControlImpl) qc).deleting();
	}
	// Enqueue the deleting action for this query
	enqueueAction(3, qc);
	return true;
    }

    /**
     * Deletes all the queries of this clerk
     */
    public void deleteAllQueries() {
	// The queries vector is not changed here: removal happens later on the clerk thread, so the
	// enumeration stays valid.
	for (Enumeration en = this.queries.elements(); en.hasMoreElements();) {
	    resumeQuery((QueryControl) en.nextElement());
	}
    }

    /**
     * Check whether or not the client is connected
     *
     * @return <code>true</code> if the client is not currently connected
     */
    public boolean isLoggedIn() {
	// True whenever the state is not STATE_CONNECTED, including while reconnecting or saving.
	return getClerkState() != STATE_CONNECTED;
    }

    /**
     * Disconnect this client from the server
     *
     * @return <code>true</code> if the client has successfully disconnected
     */
    public boolean isConnected() {
	// Non-owner do not need to disconnect
	if (!owner) {
	    // A non-owner exits at once with nothing saved.
	    setState(STATE_EXITED);
	    return true;
	}

	// Make sure a possibly running background saver stays in wait mode
	pauseBackgroundSaver();

	// Check out the current state of the Clerk
	switch (getClerkState()) {
	// A lost connection starts a reconnect and refuses the disconnect; falls through to return
	// false.
	case STATE_LOST:
	    setState(STATE_RECONNECTING);
	case STATE_RECONNECTING:
	case STATE_EXITED:
	    return false; // We cannot disconnect in these conditions
	default:
	    // STATE_SAVING makes the clerk thread drop its queued actions.
	    setState(STATE_SAVING);
	}

	// Disconnect, then wait for the final saving
	this.savingMode = SAVE_BACKGROUND;
	try {
	    // lock is held across the whole sequence. Each wait releases it so the saver callback can
	    // notify this thread.
	    synchronized (this.lock) {
		try {
		    disconnectFromServer();
		    // Wait for the server to confirm the disconnection
		    if (!disconnected) {
			this.savingMode = SAVE_DISCONNECTING;
			this.lock.wait();
		    }
		} catch (IOException e) {
		    if (handleError(e)) {
			// This is an error that will be handled later
			return false;
		    } else {
			// Report this problem
			reportError(ResourceBundle.getMessage("Clerk.CannotDisconnect") + " " + e);
			setState(STATE_RECONNECTING);
			return false;
		    }
		}
		// Now, we close this clerk
		try {
		    // Wait until the final saving stage has completed
		    if (saveFinalContexts() && !finalSavingDisabled) {
			this.savingMode = SAVE_FINAL;
			this.lock.wait();
		    } else {
			this.savingMode = SAVE_DONE;
		    }
		} catch (IOException e) {
		    if (handleError(e)) {
			// Here handleError returning true counts as a failed save rather than an abort.
			this.savingMode = SAVE_FAILED;
		    } else {
			// Go back to waiting stage
			setState(STATE_RECONNECTING);
			return false;
		    }
		}

		// The 100 ms wait gives the saver callback, which also waits up to 100 ms on lock, time to
		// return before the state becomes final.
		if (this.savingMode == SAVE_DONE) {
		    this.lock.wait(100);
		    setState(STATE_EXITED);
		    return true;
		}

		// Tell background saver this account has changed
		flagAllModified();
	    }
	} catch (InterruptedException e) {
	    // Do nothing at this point
	}
	// Reached after a failed save or an interrupt; false means the clerk has not exited.
	return false;
    }

    /**
     * Make the connection broken this Clerk thread, without any saving
     * operation.
     */
    public void disconnect() {
	// The run loop ends at its next check; nothing is saved or sent.
	setState(STATE_EXITED);
    }

    /**
     * Called periodically by the background saver: saves the queries that
     * need it.
     */
    public void onTick(Object signal) {
	saveInBackground();
    }

    /**
     * The fundamental behaviour of this class: read an action from the pending
     * actions and send the corresponding request for its query control to the
     * server. Also handles the changes of the state of this clerk, such as the
     * reconnection to the server.
     */
    public void run() {
	// Initializing local variables with the default state
	boolean reconnecting = false;
	// tryCount counts consecutive failed reconnects and is reset on success or after the last
	// attempt.
	int tryCount = 0, tryDelay = 500;
	QueryItem qi;
	QueryControlImpl qc;
	int status;

	// Signalize the user that the process began
	showMessage(ResourceBundle.getMessage("Clerk.WaitQuery"));

	try {
	    int oldState = STATE_IDLE;
	    // Thread is waiting for the user interface for its queries
	    while (getClerkState() != STATE_EXITED) {
		// be sure that the "reconnecting" flag (will be used later) is
		// false.
		reconnecting = false;
		// reconnecting is true here when the state changed since the previous pass, so the
		// per-state work below runs once per change. STATE_RECONNECTING runs it on every pass.
		if (oldState != getClerkState()) {
		    reconnecting = true;
		}
		oldState = getClerkState();

		if (getClerkState() == STATE_RECONNECTING) {
		    reconnecting = true;
		}

		if (reconnecting) {
		    // Only do this extra work if needed by the new state
		    switch (getClerkState()) {
		    case STATE_CONNECTED:
			// Reset the background context saver if necessary
			resumeBackgroundSaver();
			break;
		    // On STATE_LOST, searches still waiting on the server are failed.
		    case STATE_LOST:
			// Don't let queries hang in start pendings
			failPendingSearches();
			// Reset the background context saver if necessary
			pauseBackgroundSaver();
			break;
		    case STATE_RECONNECTING:
			// connect sees STATE_RECONNECTING and passes reconnect as true; force is false on this
			// first try.
			try {
			    // Try to reconnect to the server
			    status = connect(this.login, this.password, false, null);
			} catch (IOException e) {
			    e.printStackTrace();
			    status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}
			// checks whether there is a problem with the URL
			if (status == HttpURLConnection.HTTP_NOT_FOUND) {
			    // HTTP 404 asks the user (decision 2) whether to retry with force set to true.
			    // Declining reports error 4 and counts as a failed attempt.
			    if (ui.getUserDecision(2)) {
				try {
				    status = connect(this.login, this.password, true, null);
				} catch (IOException e) {
				    status = HttpURLConnection.HTTP_INTERNAL_ERROR;
				}
			    } else {
				ui.reportClientError(4);
			    }
			}

			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED) {
			    // Reconnection success
			    tryCount = 0;
			    onReady();
			} else {
			    // This thread will try to reconnect every few
			    // seconds
			    if (++tryCount < MAX_RECONNECT_ATTEMPTS) {
				// Retry after tryCount * 15 sec
				String[] param = new String[] { String.valueOf(tryCount), String.valueOf(MAX_RECONNECT_ATTEMPTS), String.valueOf(RECONNECT_DELAY_SECONDS * tryCount) };
				// The message shows the attempt, the maximum and the delay. With tryCount 2 that
				// is 2, 3 and 30 seconds.
				String failureMsg = ResourceBundle.getCompoundMessage("Clerk.FailReconnect", param);
				showMessage(failureMsg);
				// Wait a bit before reconnecting
				synchronized (this) {
				    // This waits on the same monitor that enqueueAction, requeueAction and
				    // setState notify, so a new action or a state change ends the delay early.
				    wait(RECONNECT_DELAY_SECONDS * 1000 * tryCount);
				}
			    } else {
				// Tell the user we cannot reestablish
				// connection
				showMessage(ResourceBundle.getMessage("Clerk.FinalFailReconnect"));
				tryCount = 0;
				// Declining (decision 1) drops all queued actions and sets STATE_LOST. Accepting
				// keeps the state, so reconnecting starts again from attempt one.
				if (!ui.getUserDecision(1)) {
				    // Give up fighting, forget about pendings
				    // actions
				    clearActions();
				    setState(STATE_LOST);
				}
			    }
			}
			// Continue the loop in any case
			continue;
		    // After pausing the saver this falls through to default.
		    case STATE_SAVING:
			// Stop any background saver that could be running
			pauseBackgroundSaver();
		    default:
			break;
		    }
		}

		// Wait for any action to take place
		qi = takeAction();
		// null comes back when the wait ended without an action, such as after a state change.
		if (qi == null) {
		    // Nothing to take care of
		    continue;
		}
		if (ui == null) {
		    reportError(ResourceBundle.getMessage("Error.ContactAdmin") + "\n Internal error: registerUI() not called before requesting actions");
		}

		// Process the "take" action: send the specified query to the
		// server
		qc = (QueryControlImpl) qi.getControl();

		switch (getClerkState()) {
		case STATE_CONNECTED:
		    try {
			// Process the action in a light way
			switch (qi.getIndex()) {
			// A start whose query was stopped or deleted in the meantime is dropped.
			case 1: // start
			    // Verify the query has no pending search
			    if ((qc.getStatus() != QueryControl.STARTING) && (qc.getStatus() != QueryControl.RESTARTING)) {
				// Drop this action since the query has been
				// stopped before the previous thread could
				// take its share in it
				break;
			    }
			    // Each server call and its matching state change happen under the query's lock.
			    // The dispatch methods take the same lock before updating a query.
			    synchronized (qc) {
				// Call the implementation of this method
				startSearch((QueryControlImpl) qi.getControl());
				// Inform the QC its search has been started
				qc.started();
			    }
			    // Tell the user the query is being processed
			    showMessage(ResourceBundle.getCompoundMessage("Clerk.WaitProcessing", new String[] { qc.getName() }));
			    break;
			case 2: // stop
			    synchronized (qc) {
				// Call the implementation of this method
				stopSearch(qc);
				// Set this item state to stopped
				qc.stopped();
			    }
			    break;
			case 3: // delete
			    // Owners delete the search on the server, while a non-owner only stops it there.
			    // Either way the query leaves this clerk.
			    synchronized (qc) {
				// Call the implementation of this method
				if (owner) {
				    deleteSearch(qc);
				} else {
				    stopSearch(qc);
				}
				// Remove the query from this clerk
				removeQuery(qc);
				// Set this item state to deleted
				qc.deleted();
			    }
			}
		    } catch (IOException e) {

			// Check out the state of this exception
			if (handleError(e)) {
			    // In this state, we simply requeue the action that
			    // has failed
			    requeueAction(qi);
			} else {
			    // Only a failed stop marks the query failed. Every failed action goes back to the
			    // head of the queue and is retried once connected again.
			    if (qi.getIndex() == 2) {
				// Notify the icon peer that the query cannot be
				// stopped
				qc.searchFailed(QueryControl.COULDNOTFETCH);
				reportError(ResourceBundle.getMessage("HttpClerk.NoStopSent"));
			    }
			    setState(STATE_LOST);
			    requeueAction(qi);
			}
		    }
		    break;
		// The item is put back first, so it is the first action handled once connected again.
		case STATE_LOST:
		    // Put back the failed item and try to reconnect
		    requeueAction(qi);
		    setState(STATE_RECONNECTING);
		    break;
		// While saving, every queued action, including this one, is dropped.
		case STATE_SAVING:
		    // Drop all the actions that happen up to this line
		    clearActions();
		    break;
		// In any other state (idle, reconnecting, exited) the action is dropped.
		default:
		    // Just ignore pending actions if we are not
		    // currently connected
		}
	    }
	} catch (InterruptedException e) {
	    // Just quit the loop
	}

	// Release allocated ressources
	cleanup();
    }

    /**
     * Wake up the saving thread and wait for it to begin its work Nota:
     * <code>notifyAll()</code> is necessary to wake up the user thread from its
     * wait state.
     */
    protected void wakeSaver() {
	// notifyAll wakes the thread waiting in isConnected, and the 100 ms wait releases lock so it
	// can proceed.
	synchronized (this.lock) {
	    // Wake up the context saver
	    this.lock.notifyAll();
	    // Wait for the context saver to give its attention
	    try {
		this.lock.wait(100);
	    } catch (Exception e) {
		// Do nothing, wake up the clerk
	    }
	}
    }

    /**
     * Called when a saving of the queries has completed
     */
    protected void onBackgroundSaveDone(boolean ok) {
	// Outside STATE_SAVING this only reports, and on failure flags all queries for the next tick.
	synchronized (this.lock) {
	    if (getClerkState() != STATE_SAVING) {
		if (ok) {
		    showMessage(ResourceBundle.getMessage("Clerk.BackgroundSavingOK"));
		} else {
		    // Make sure this account will be saved during the next
		    // backgroundSave
		    flagAllModified();
		    showMessage(ResourceBundle.getMessage("Clerk.BackgroundSavingFailed"));
		}
	    } else { // Treat the case where the Clerk has requested the exit of
		     // the process
		if (this.savingMode != SAVE_FINAL) {
		    // Only a completion during SAVE_FINAL ends the wait in isConnected; any other
		    // completion is ignored.
		    return; // Must be a little perturbation
		}
		if (ok) {
		    // All went well, we can safely close this account
		    showMessage(ResourceBundle.getMessage("Clerk.ContextExitOK"));
		}
		// Wake up the thread waiting for the final saving
		this.savingMode = ok ? SAVE_DONE : SAVE_FAILED;
		// savingMode is set before notifyAll, so the woken isConnected sees SAVE_DONE or
		// SAVE_FAILED.
		this.lock.notifyAll();
		// Wait until the clerk is notified by the above method
		try {
		    this.lock.wait(100);
		} catch (Exception e) {
		    // Do nothing, wake up the clerk
		}
	    }
	}
    }

    /**
     * Put in this method all the steps to take in order to connect the given
     * query to this account's user interface. A derived class may implement
     * this method to take some security actions...
     */
    protected synchronized void restoreQuery(QueryControlImpl qc) {
	// Verify we have a query with a security uid
	long queryUid = qc.getQuery().getUid();
	// A query whose uid encodes another account uid is refused.
	if (QueryImpl.extractClientUid(queryUid) != this.accountUid) {
	    reportError(ResourceBundle.getMessage("Clerk.InvalidQueryRestored"));
	    return;
	}
	// Disregard corrupted query contexts
	boolean inUse = false;
	// Locking queries makes the duplicate check and the add one step with respect to other Vector
	// operations.
	synchronized (this.queries) {
	    for (Enumeration e = this.queries.elements(); e.hasMoreElements(); ) {
		QueryControl control = (QueryControl) e.nextElement();
		if (control.getQuery().getUid() == queryUid) {
		    inUse = true;
		    break;
		}
	    }
	    // Finally restore the query
	    if (inUse) {
		// Make sure this query won't be saved nor restarted
		showMessage(ResourceBundle.getCompoundMessage("Clerk.CorruptedContext", new String[] { Long.toString(queryUid), qc.getQuery().getName() }));
		// On a duplicate uid the existing control stays, and the restored one is neither added nor
		// connected.
		return;
	    }
	    this.queries.addElement(qc);
	}
	try {
	    // The control is already in queries when connecting fails, and it stays there.
	    qc.connectToUI(this.ui);
	} catch (IOException ioe) {
	    // Account has been corrupted
	    reportError(ResourceBundle.getMessage("Error.ContactAdmin") + "\nImpossible to connect restored query to its GUI context. " + " This query is ignored: " + qc.getQuery() + "\nException caught:" + ioe);
	    ioe.printStackTrace();
	}
    }

    /**
     * This method can be overriden to accomodate special implementations
     *
     */
    protected void onSettingsSaved(boolean ok) {
	if (!ok) {
	    // Tell the ui about this problem
	    this.ui.reportClientError(2);
	} else {
	    // Make sure the account will not be saved again
	    this.accountSettings.savingSuccess();
	}
    }

    /**
     * This method can be overriden to accomodate special implementations
     *
     */
    protected void onPasswordSaved(boolean ok) {
	// On failure the password from before the first unconfirmed change is put back.
	if (!ok) {
	    // Put back the previous password
	    this.password = this.previousPassword;
	    // Tell the ui about this problem
	    this.ui.reportClientError(1);
	} else {
	    // Make sure the account will not be saved again
	    this.previousPassword = null;
	    showMessage(ResourceBundle.getMessage("Clerk.SavingPwdOk"));
	}
    }

    /**
     * This method can be overriden to accomodate special implementations Tell
     * the user interface that its modification couldn't be applied on this
     * account
     */
    protected void reportDeclined() {
	this.ui.reportClientError(4);
    }

    /**
     * Hands the given results to the query control whose uid matches.
     *
     * @param qryUid
     *            unique identifier for a given search within this session
     * @param source
     *            name of the source that provided the results
     * @param result
     *            the results of a source
     */
    void dispatchResult(long qryUid, String source, Vector result) {
	try {
	    // currentQuery caches the last matched control. A different uid falls back to a linear
	    // search.
	    if ((currentQuery == null) || (currentQuery.getQuery().getUid() != qryUid)) {
		// Go looking for this query in the queue of client queries
		QueryControlImpl found = findQuery(qryUid);
		// Results for an unknown uid are dropped without a report.
		if (found != null) {
		    // Ok, method not received from QueryControl already
		    // receiving results, so
		    // we must notify the QC that a bunch of results is coming
		    // and identify it
		    synchronized (found) {
			found.receiving(source, result);
		    }
		    // Memorize for future receives()
		    currentQuery = found;
		}
	    } else {
		// The query control already knows it is receiving results
		synchronized (currentQuery) {
		    currentQuery.receiving(source, result);
		}
	    }
	} catch (Exception e) {
	    // Any failure in the query control is reported, not thrown back to the caller.
	    reportError(ResourceBundle.getMessage("Clerk.NoHandleResult") + e);
	    e.printStackTrace();
	}
    }

    /**
     * Tells the query control whose uid matches that its search is completed
     *
     * @param qryUid
     *            unique identifier for a given search within this session
     */
    void dispatchSearchCompleted(long qryUid) {
	try {
	    if ((currentQuery == null) || (currentQuery.getQuery().getUid() != qryUid)) {
		// Go looking for this query in the queue of client queries
		QueryControlImpl found = findQuery(qryUid);
		if (found != null) {
		    // Method not received from QueryControl already receiving
		    // results, so
		    // we must notify the QC that a bunch of results is coming
		    // and identify it
		    synchronized (found) {
			found.searchCompleted();
		    }
		    // Memorize for future receives()
		    currentQuery = found;
		} else {
		    reportError(ResourceBundle.getMessage("Clerk.NoFindQuery") + "#" + qryUid);
		}
	    } else {
		// The query control already knows it is receiving results
		synchronized (currentQuery) {
		    currentQuery.searchCompleted();
		}
	    }
	} catch (Exception e) {
	    reportError(ResourceBundle.getMessage("Clerk.NoMessage") + e);
	    e.printStackTrace();
	}
    }

    /**
     * Hands the given event to the <code>QueryControl</code> whose id matches
     * the uid of the event.
     *
     * @param evt
     *            the event received from the server
     */
    void dispatchEvent(CalrevikEvent evt) {
	// Events for an unknown uid are ignored.
	QueryControlImpl qc = findQuery(evt.getUid());
	if (qc != null) {
	    synchronized (qc) {
		qc.status(evt);
	    }
	}
    }

    /**
     * Removes the given query from the queries of this clerk
     */
    void removeQuery(QueryControl qc) {
	this.queries.removeElement(qc);
	// Clearing the cache keeps later results from reaching a removed control.
	if (currentQuery == qc) {
	    currentQuery = null;
	}
    }

    /**
     * Shows a message in the user interface, if any
     */
    protected void showMessage(String message) {
	if (ui != null) {
	    ui.msg(message);
	}
    }

    /**
     * Reports an error on the error stream and in the user interface, if any
     *
     */
    protected void reportError(String message) {
	if (ui == null) {
	    System.err.println(message);
	} else {
	    System.err.println(message);
	    ui.err(message);
	}
    }

    // Fundamental features
    protected synchronized void setState(int value) {

	// Once exited, the state cannot be changed any more
	if (this.state == STATE_EXITED) {
	    // STATE_EXITED is final: later calls do nothing, and notifyAll wakes the clerk thread on
	    // every other change.
	    return;
	}
	// Change state to take the correct actions
	this.state = value;
	// Wake up the input thread in case it is waiting
	notifyAll();
    }

    protected int getClerkState() {
	return this.state;
    }

    /**
     * Releases all the ressources used by this <code>Clerk</code> instance
     */
    protected void cleanup() {
	// Tell queries control they won't be receiving results any more: their
	// icons are disconnected here
	for (Enumeration e = this.queries.elements(); e.hasMoreElements(); ) {
	    ((QueryControlImpl) e.nextElement()).deleted();
	}
	// Cancel the timer
	if (backgroundSaver != null) {
	    // The timer is cancelled for good, unlike pause.
	    backgroundSaver.cancel();
	    backgroundSaver = null;
	}

	// After this, queries and pendingActions are null; cleanup runs once, at the end of run.
	this.queries.removeAllElements();
	this.queries = null;
	this.pendingActions.removeAllElements();
	this.pendingActions = null;
	this.currentQuery = null;
	this.ui = null;
	System.err.println(this.getName() + ": " + ResourceBundle.getMessage("Clerk.ExitDone"));
    }

    /**
     * Saves the contexts of all queries that can be saved. This default
     * implementation saves all the queries that may need to be saved (again).
     *
     * @return <code>false</code> if no context was saved, meaning that there is
     *         no further wake-up of the saving thread to be done
     */
    private synchronized boolean saveFinalContexts() throws IOException {
	showMessage(ResourceBundle.getMessage("Clerk.SavingContextExit"));

	// saveFinalContexts and saveInBackground both lock this, so a final save never overlaps a
	// background one.
	Vector toSave = new Vector(5);
	for (int i = 0; i < this.queries.size(); i++) {
	    QueryControlImpl qc = (QueryControlImpl) this.queries.elementAt(i);
	    if (qc.needsFinalSaving()) {
		toSave.addElement(qc);
	    }
	}
	// Call the concrete implementation of this method
	if (toSave.size() > 0) {
	    saveQueries(toSave);
	    return true;
	}
	return false;
    }

    /**
     * A hook for the periodic backgroundSave.
     */
    private synchronized void saveInBackground() {
	// Collect in this vector all queries needing background saving
	Vector toSave = new Vector(5);
	for (int i = 0; i < this.queries.size(); i++) {
	    QueryControlImpl qc = (QueryControlImpl) this.queries.elementAt(i);
	    if (qc.needsBackgroundSaving()) {
		toSave.addElement(qc);
	    }
	}
	// Call concrete implementation of this method
	if (toSave.size() > 0) {
	    showMessage(ResourceBundle.getMessage("Clerk.BackgroundSaving"));
	    try {
		this.saveQueries(toSave);
	    } catch (IOException ioe) {
		// A failed background save sends the clerk into STATE_RECONNECTING and flags every query,
		// so the next tick saves them all.
		setState(STATE_RECONNECTING);
		showMessage(ResourceBundle.getMessage("Clerk.BackgroundSavingFailed"));
		// Make sure this account will be saved during the next
		// backgroundSave
		flagAllModified();
		return;
	    }
	}
    }

    /**
     * Flags all internal <code>QueryControl</code> objects as modified
     */
    private void flagAllModified() {
	for (int i = 0; i < this.queries.size(); i++) {
	    ((QueryControlImpl) this.queries.elementAt(i)).flagAsModified();
	}
    }

    /**
     * Fails the queries whose search is still pending on the server
     */
    private void failPendingSearches() {
	for (int i = 0; i < this.queries.size(); i++) {
	    QueryControlImpl qc = (QueryControlImpl) this.queries.elementAt(i);
	    switch (qc.getStatus()) {
	    case QueryControl.STARTING:
	    case QueryControl.RESTARTING:
		// A start still queued is sent once reconnected
		if (!this.pendingActions.isEmpty()) {
		    break;
		}
	    case QueryControl.WAITING:
	    case QueryControl.RECEIVING:
		qc.searchFailed(QueryControl.COULDNOTFETCH);
		break;
	    case QueryControl.STOPPING:
	    case QueryControl.DELETING:
		qc.searchFailed(QueryControl.COULDNOTFETCH);
		break;
	    default:
		break;
	    }
	}
    }

    private QueryControlImpl findQuery(long qryUid) {
	QueryControlImpl found = null;
	for (Enumeration e = this.queries.elements(); e.hasMoreElements(); ) {
	    QueryControlImpl qc = (QueryControlImpl) e.nextElement();
	    if (qc.getQuery().getUid() == qryUid) {
		return qc;
	    }
	}
	return null;
    }

    /**
     * Enqueues an action onto the pending list – synchronized method because
     * several threads add elements to the list
     *
     * @param actionIndex
     *            index of the action to take place
     * @param qc
     *            the query control whose uid is to fill in the query item
     */
    private synchronized void enqueueAction(int actionIndex, QueryControl qc) {
	// notify wakes the clerk thread waiting in takeAction or in the reconnect delay.
	this.pendingActions.addElement(new QueryItem(actionIndex, qc));
	notify();
    }

    /**
     * Enqueues the query item on the first position
     *
     * @param qi
     *            an item that needs to be processed later on
     */
    private synchronized void requeueAction(QueryItem qi) {
	// The item is inserted at the head, so a retried action keeps its turn ahead of newer ones.
	this.pendingActions.insertElementAt(qi, 0);
	notify();
    }

    /**
     * Gets the first action to be proccessed by the input thread, waiting if
     * none is available.
     */
    private synchronized QueryItem takeAction() {
	QueryItem qi = null;
	try {
	    // Wait until some action is available
	    if (this.pendingActions.isEmpty()) {
		// This is a single wait, not a loop. If the thread wakes with no action queued,
		// firstElement throws and null is returned.
		wait();
	    }
	    qi = (QueryItem) this.pendingActions.firstElement();
	} catch (NoSuchElementException e) {
	    // do nothing
	} catch (InterruptedException e) {
	    // do nothing
	}
	if (qi != null) {
	    this.pendingActions.removeElement(qi);
	}
	return qi;
    }

    /**
     * Clears the action list
     */
    private synchronized void clearActions() {
	this.pendingActions.removeAllElements();
    }

    /**
     * Starts the backgroundSaver if ever the period can be parsed from the
     * property ui.getProperty("calrevik.backgroundSavingPeriod")
     */
    private void startBackgroundSaver() {
	if (!owner || !backgroundSavingEnabled) {
	    return;
	}
	String savingPeriod = ui.getProperty("calrevik.backgroundSavingPeriod");
	// 15 minutes (900000 ms) is kept when the property does not parse.
	int nbrMinutes = 15;
	try {
	    nbrMinutes = Integer.parseInt(savingPeriod);
	} catch (NumberFormatException e) {
	    Assert.check(false, "unable to parse property :calrevik.backgroundSavingPeriod value:" + savingPeriod);
	}

	// Convert delay from minutes to milliseconds and start chrono
	backgroundSaver = new PeriodicTimer(nbrMinutes * 60000, this);
    }

    /**
     * Resume the backgroundSaver if any
     */
    private void resumeBackgroundSaver() {
	if (!owner) {
	    return;
	}

	// After close, a reconnection does not resume the saver; only reset does.
	if (backgroundSaver != null && backgroundSavingEnabled) {
	    backgroundSaver.resume(this);
	}
    }

    /**
     * Pause the backgroundSaver if any
     */
    private void pauseBackgroundSaver() {
	if (!owner) {
	    return;
	}

	if (backgroundSaver != null && backgroundSavingEnabled) {
	    backgroundSaver.pause(this);
	}
    }

    /**
     * Regenerate the uid of all the {@link QueryControl} of this
     * {@link Clerk}, when a reconnecting client receives a different account
     * <code>uid</code>.
     */
    private void renumberQueries() {
	for (Enumeration e = this.queries.elements(); e.hasMoreElements(); ) {
	    // Each query keeps its own index, so a uid change only replaces the account part of its
	    // id.
	    QueryImpl query = (QueryImpl) ((QueryControlImpl) e.nextElement()).getQuery();
	    // Recover the query counter, renumber its uid
	    long counter = query.getQueryIndex();
	    try {
		query.setUid(QueryImpl.generateId(this.accountUid, counter));
	    } catch (DataStateException ex) {
		// An id that cannot be built leaves that query's old uid in place.
		System.out.println("Internal error: overflow query index:" + counter + " account id:" + this.accountUid + " Caught:" + ex);
	    }
	}
    }
}
