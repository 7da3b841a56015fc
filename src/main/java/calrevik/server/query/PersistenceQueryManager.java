package calrevik.server.query;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import calrevik.client.QueryControl;
import calrevik.client.QueryControlImpl;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.EditableQuery;
import calrevik.data.Query;
import calrevik.data.QueryImpl;
import calrevik.server.QueryContext;
import calrevik.server.TrimmerLog;
import calrevik.server.action.ActionScheduler;
import calrevik.server.communication.ClientCallback;
import calrevik.server.communication.CommunicationException;
import calrevik.server.control.AccountLockListener;
import calrevik.server.control.AccountLockedException;
import calrevik.server.user.AccountException;
import calrevik.storeapi.AccessController;
import calrevik.storeapi.Account;
import calrevik.storeapi.ContextStorage;
import calrevik.util.Assert;
import calrevik.util.ServerConfig;

/**
 * A subclass of BaseQueryManager.
 * Base query manager is the base of the code which supports query persistence/getQueries/scheduled query.
 * It knows how to save, open and restore queries, how to save scheduled date ....
 *
 */
public class PersistenceQueryManager extends BaseQueryManager implements QueryRestorer {
	
	/**
	 * Where the queries are saved and loaded from.
	 */
	protected ContextStorage storage = null;
	
	/**
	 * How will we check the access rights for an account ?
	 */
	protected AccessController accessController = null;
	
	protected AccountLockListener controlManager;
	
	/**
	 * The scheduler that runs queries.
	 */
	protected QueryScheduler updater;

	/**
	 * Maps an account id (Long) to the holders of that account's lock: QueryStateContext objects
	 * and UPDATE_LOCK. A list exists only while the account lock is held through controlManager.
	 */
	private Hashtable listsByAccount;
	
	/**
	 * C'tor
	 * @throws QueryManagerException
	 */
	public PersistenceQueryManager(QueryManager manager, AccountLockListener controlManager) throws QueryManagerException {
		super(manager);
		this.controlManager = controlManager;
		try {
			// A failure to build the scheduler is rethrown as QueryManagerException, so
			// construction fails.
			this.updater = new QueryScheduler(this);
		} catch (QueryHandlerException e) {
			throw new QueryManagerException (e.getMessage(), e);
		}
		this.listsByAccount = new Hashtable();		
	}
	
	/**
	 * queryHandler and storage must be non-null; accessController is stored without a check, but
	 * hostNewQuery relies on it.
	 */
	public void initialize(ActionScheduler queryHandler, ContextStorage storage, AccessController accessController) throws QueryManagerException {
		if (queryHandler == null || storage == null)
			throw new QueryManagerException ("Error while connection the PersistenceQueryManager, one of the passed parameter was null");
		this.queryHandler = queryHandler;
		this.storage = storage;
		this.accessController = accessController;		
		// the scheduler may start queries once the storage is there
		new Thread (updater, "QueryUpdater").start();
	}
	
	/**
	 * Called when an account logs out.
	 * Every context hosted for this account is put back in the idle state,
	 * then the lock list of the account is forgotten.
	 * @param accountId The Id of the account to release
	 */
	public void releaseAccount (long accountId) {
		// The list is taken before any null check because an account with no list holds no hosting
		// lock.
		List locks = getLockList(accountId);
		//no list means nothing is hosted for this account
		if (locks == null)
			return;
		synchronized (locks) {
			Iterator iter = locks.iterator();
			while (iter.hasNext()) {
				Object o = iter.next();
				if (o instanceof QueryStateContext) {
					QueryStateContext context = (QueryStateContext)o;
					boolean found = false;
					//verify that the context has a valid query associated with it.
					QueryControl control = context.getControl();
					if (control != null) {
						Query query = control.getQuery();
						if (query != null) {
							//we only remove from the queries hashtable (called activequeries in parent class)
							iter.remove();
							found = true;
							exitState(context, context.idleState, null, null);
							// Calls the base removeQuery rather than the override, which would
							// look the context up and release its lock from the list being
							// iterated.
							super.removeQuery(query.getUid());
							context.resetToIdle();
						}													
					}
					// A context with no query stays in the list but is still set idle. The list is
					// dropped as a whole below.
					if (!found) {
						exitState(context, context.idleState, null, null);
						continue;
					} 
					
				} else if (o.equals(UPDATE_LOCK)) {
					//the lock taken by the query updater needs nothing here
					continue;
				}
			}
		}
		// The key is a new Long; Hashtable matches it by value, not identity.
		this.listsByAccount.remove(new Long(accountId));
	}
	
	/**
	 * Called when the server is shutting down.
	 * Will save all the query running
	 */
	@Override
	public synchronized void dispose() {
		// Iterates over a clone so entries can be removed from activeQueries during the loop.
		for (Iterator iter = ((Hashtable)activeQueries.clone()).entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			ClientCallback delegate = (ClientCallback) entry.getValue();
			if (delegate instanceof QueryStateContext) {
				QueryStateContext context = (QueryStateContext) delegate;
				// Only listener-state queries, hosted by the server with no client, are saved at
				// shutdown. A save error is logged and the loop continues.
				if (context.getState() == context.listenerState) {
					QueryControlImpl control = context.getControl();
					try {
						this.persistQuery(control);
					} catch (AccountException e) {
						TrimmerLog.errorMsg("PersistenceQueryManager.shutdown caught unexpected exception:" + e);
						TrimmerLog.dumpException(e);
					}
					this.activeQueries.remove(delegate);
					if (control != null && control.getQuery() != null)
						this.finishBackgroundQuery(QueryImpl.extractClientUid(control.getQuery().getUid()), context);
					exitState(context, context.idleState, null, null);
					context.resetToIdle();
				}
			}
		}
		// From here on loadQuery rejects every load, because storage is null.
		this.storage = null;		
		super.dispose();
		this.updater.onShutdown();
		this.updater = null;
		// Clears the account locks still held, such as update locks, and empties the map.
		this.releaseAllLocks();		
	}
	
	/**
	 * Deliver the list of persistent QueryControls of the account to the client corresponding to ClientCallback.
	 * Queries hosted in the background for this account are saved and handed back to the client.
	 * @param client The ClientCallback object that is to get its queries.
	 */
	@Override
	public void connected(ClientCallback client) {		
		// An inactive client gets no queries delivered.
		if (!client.isActive()) {
			client.getSessionId();
			return;
		}
		long accountId = client.getSessionId();
		// Resumed contexts are collected and handled after the loop, since releasing their locks
		// removes them from the list being iterated.
		Vector resumedQueries = new Vector();		
		List locks = getLockList(accountId);
		if (locks != null) {
			synchronized (locks) {
				//first take back the contexts hosted for this account
				Iterator iter = locks.iterator();
				while (iter.hasNext()) {
					Object o = iter.next();
					if (o instanceof QueryStateContext) {
						QueryStateContext context = (QueryStateContext)o;
						QueryControlImpl control = context.getControl();
						//verify that the context has a valid query associated with it.
						if (control != null) {
							//change the querystate to deleted
							this.exitState(context, context.deletedState, control, client);
							//make sure the query is saved, since we're deleting it
							try {
								// Each hosted query is saved before delivery, so the stored copy
								// the client loads below includes it.
								this.persistQuery(control);
							} catch (AccountException e) {
								TrimmerLog.errorMsg("PersistenceQueryManager.connected caught unexpected exception:" + e);
								TrimmerLog.dumpException(e);
							}
							resumedQueries.addElement(context);		
						}
					}
				}
			}
		}

		//then get the persistent queries if any
		long[] ids = null;
		try {
			ids = storage.listAccountQueryIds (accountId);
		} catch (AccountException e) {
			TrimmerLog.errorMsg ("PersistenceQueryManager.connected: Could list queries from account:" + accountId);
			TrimmerLog.dumpException(e);			
			// When listing fails the client still gets a delivery, with an empty array.
			ids = new long[0];
		}
		QueryControl[] newControls = new QueryControl[ids.length];
		int errors = 0;
		for (int i = 0; i < ids.length; ++i) {
			try {
				// Valid controls are packed at index i - errors. For example, with 4 ids where the
				// second fails, slots 0 to 2 are filled and the array is trimmed to 3.
				QueryControl control = storage.loadQuery(ids[i]);
				// A loaded query whose uid differs from the requested id is counted as an error
				// and skipped.
				if (control.getQuery().getUid() != ids[i]) {
					++errors;
					continue;
				}
				newControls[i - errors] = control;
			} catch (AccountException e) {
				TrimmerLog.errorMsg ("PersistenceQueryManager.connected: Could not load query #" + ids[i] + " Caught:" + e);
				TrimmerLog.dumpException(e);
				++errors;
			}
		}
		if (errors > 0) {
			QueryControl[] validControls = new QueryControl[ids.length - errors];
			System.arraycopy(newControls, 0, validControls, 0, ids.length - errors);
			newControls = validControls;
		}
		
		try {
			client.deliverQueries (newControls);
		} catch (CommunicationException e) {
			// A delivery failure is only reported; the hosted queries below are still resumed.
			Assert.check (false, "Probably Wrong arguments to Surrogate.restoreQueries: see API. Caught:" + e);
			TrimmerLog.dumpException(e);			
		}
		//resume queries after the client has been notified		
		Enumeration e = resumedQueries.elements();
		while (e.hasMoreElements()) {
			QueryStateContext context = (QueryStateContext)e.nextElement();
			//change the querystate to forward to delegate state
			this.exitState(context, context.forwardState, null, client);
			this.finishBackgroundQuery(accountId, context);
		}
		
	}
	
	/**
	 * Moves the forwarded queries of an account to background hosting
	 * and sets the priority of these queries to 1.
	 * @param accountId
	 */
	public void migrateQueries (long accountId) {
		// Negative ids are ignored; zero is processed.
		if (accountId < 0)
			return;
		for (Enumeration e = this.activeQueries.keys(); e.hasMoreElements(); ) {
			QueryContext ctx = (QueryContext)e.nextElement();
			if (ctx.getQuery().getClientUid() == accountId) {
				ClientCallback delegate = (ClientCallback)this.activeQueries.get(ctx);
				if (!(delegate instanceof QueryStateContext))
					continue;
				QueryStateContext context = (QueryStateContext)delegate;
				// Only forwarded queries migrate; listener and wait states are left as they are.
				if (context.getState() != context.forwardState)
					continue;
				try {
					// The hosting lock is taken first. If the account is locked by another server
					// instance, the client is closed and all of its queries are disconnected.
					this.hostBackgroundQuery(accountId, context);
				} catch (QueryManagerException ex) {
					TrimmerLog.errorMsg("Unable to migrate queries in. The acount is locked from another server instance. We were not notified. We disconnect the client requesting the query migration");
					TrimmerLog.dumpException(ex);
					if (context.getDelegate() != null)
						context.getDelegate().close();
					this.disconnected(accountId);
					return;
				}
				// Wait state keeps the delegate until saveQuery hands the query to a control.
				this.exitState(context, context.waitState, null, context.getDelegate());
				queryHandler.setQueryPriority(ctx, 1);
			}
		}
	}
	
	/**
	 * Called when a client disconnects from the suplied account.
	 * We go through the list of queries and cancel all those that were run by this account,
	 * except those in listener state.
	 * @param accountId the id of the account to disconnect
	 */
	@Override
	public void disconnected(long accountId) {
		// For ids of zero or below the base class handles the disconnect, and the loop below still
		// runs.
		if (accountId <= 0)
			super.disconnected(accountId);
		for (Enumeration e = this.activeQueries.keys(); e.hasMoreElements(); ) {
			QueryContext ctx = (QueryContext)e.nextElement();
			if (ctx.getQuery().getClientUid() == accountId) {
				// Expects every active entry of this account to be a QueryStateContext.
				QueryStateContext context = (QueryStateContext)this.activeQueries.get(ctx);
				// Listener-state queries are hosted without a client and keep running.
				if (context.getState() == context.listenerState)
					continue;
				// Forwarded queries hold no hosting lock, so only the other states release one.
				if (context.getState() != context.forwardState) {
					this.finishBackgroundQuery(accountId, context);					
				}
				exitState(context, context.idleState, null, null);
				this.queryHandler.cancelQuery(ctx);
				this.activeQueries.remove(ctx);
			}
		}
	}
	
	/**
	 * Called when the query is actually finished.
	 * We delete the query.
	 * We make no distinction between when the query is finish and cancelled: this
	 * is because the server might decide to stop a query while it is processing it.
	 */
	@Override
	public void searchCompleted (QueryContext context) {
		// Shared accounts skip all state handling.
		if (context.getAccount().isShared()) {
			super.searchCompleted(context);
			return;
		}
		long accountId = context.getAccount().getId();		
		// The delegate is looked up before the base class handles the completion.
		QueryStateContext delegate = (QueryStateContext)this.activeQueries.get(context);
		super.searchCompleted(context);
		if (delegate == null)
			return;		
		// Idle means the context was already released.
		if (delegate.getState() == delegate.idleState)
			return;
		// A hosted query is saved so its final results are stored. A save error is logged and
		// completion continues.
		if (delegate.getState() == delegate.listenerState) {
			QueryControlImpl control = delegate.getControl();
			//try to save the query first:
			try {
				this.saveQuery (control);
			} catch (QueryManagerException e) {
				TrimmerLog.errorMsg("PersistenceQueryManager.done caught unexpected exception:" + e);
				TrimmerLog.dumpException(e);
			}
		} 
		if (delegate.getState() != delegate.forwardState) {
			this.finishBackgroundQuery(accountId, delegate);
		}
		exitState(delegate, delegate.idleState, null, null);		
		//here, avoid the queryhandler.cancel, since it is already done.
		delegate.resetToIdle();
	}
	
	/**
	 * Adds the connection of a client to a query.
	 * For accounts that are not shared, the client is wrapped in a context
	 * that forwards the query events to it.
	 */
	@Override
	public void addConnection (ClientCallback client, QueryContext context) {
		if (context.getAccount().isShared()) {
			super.addConnection (client, context);
			return;
		}
		// The delegate is keyed by session id and starts in forward state, with no hosting lock.
		QueryStateContext delegate =
			new QueryStateContext (this, client.getSessionId());
		this.enterState(delegate, delegate.forwardState, null, client);
		super.addConnection (delegate, context);		
	}
	
	public void deleteQuery (long queryUid) {
		long accountId = QueryImpl.extractClientUid(queryUid);
		// Ids whose client uid is zero or below are neither stopped nor deleted from storage.
		if (accountId <= 0)
			return;
		// The running copy is stopped before the stored one is deleted.
		this.removeQuery(queryUid);
		try {
			this.storage.deleteQuery(queryUid);
		} catch (AccountException e) {
			TrimmerLog.errorMsg("PersistenceQueryManager.delete " +
					"Impossible to delete the specified queryId from storage. Caught " + e);
			TrimmerLog.dumpException(e);
		}
	}
	
	/**
	 * Remove the specified query from the list of running queries IFF it is
	 * running on this query manager.
	 * @param queryUid this value can be 0
	 */
	@Override
	public boolean removeQuery(long queryUid) {
		long clientUid = QueryImpl.extractClientUid(queryUid);
		boolean result = super.removeQuery(queryUid);

		// The base removal always happens; state cleanup happens only for a positive client uid.
		if (clientUid > 0) {
			QueryStateContext context = findQuery (clientUid, queryUid);
			if (context != null) {
				if (context.getState() != context.forwardState) {
					// A listener-state control has no client, so it is sent the stopping and
					// stopped events here.
					if (context.getState() == context.listenerState) {
						QueryControlImpl control = context.getControl();
						if (control != null) {
							control.stopping();
							control.stopped();
						}
					}
					this.finishBackgroundQuery(clientUid, context);
				}
				exitState(context, context.idleState, null, null);
				context.resetToIdle();
			}
		} 

		return result;
	}
	
	/**
	 * Save the query into db and set the listener state
	 * so that we can send incremental changes to the client control.
	 * @param control We temporarely associate the control with the active query
	 * This control should be a QueryControlImpl to be properly re-instanciated when loaded.
	 */
	public void saveQuery (QueryControl control) throws QueryManagerException {
		long queryId = control.getQuery().getUid();
		QueryImpl.extractClientUid(queryId);
		
		//1. Find the delegate/query pair that is now in persist mode
		QueryStateContext delegate = null;
		QueryState stateBeforeChanged = null;
		// Stops at the first uid match, even when its value is not a QueryStateContext.
		for (Enumeration e = this.activeQueries.keys(); e.hasMoreElements(); ) {
			QueryContext ctx = (QueryContext)e.nextElement();
			if (ctx.getUid() == queryId) {
				ClientCallback tmp = (ClientCallback)this.activeQueries.get(ctx);
				if (tmp instanceof QueryStateContext) {
					delegate = (QueryStateContext) tmp;
					// The state is captured before persisting, since step 3 depends on the state
					// before the save.
					stateBeforeChanged = delegate.getState();
				}
				break;
			}
		}
		
		//2. Persist the query
		try {
			this.persistQuery(control);
		} catch (AccountException e) {
			throw new QueryManagerException ("Could not save serialized query into account. Caught :" + e, e);
		}
		
		//3. Enter the apporpriate query state and optionally, convert the query into
		//background mode, forwarding subsequent events.
		if (delegate != null) {
			// Only a query waiting after migration changes state; other states keep theirs.
			if (stateBeforeChanged == delegate.waitState) {
				//the query was in wait delegate mode. We convert it into direct
				//communication by obtaining a queryControl
				if (!(control instanceof QueryControlImpl)) {
					TrimmerLog.errorMsg("Unable to host saved query:" + control + 
							" The only supported query type is calrevik.client.QueryControlImpl." +
							" The query is saved but won't continue to collect results");
					this.exitState(delegate, delegate.idleState, null, null);
					//remove the entry into the delegate hashtable
					this.activeQueries.remove(control);
				} else {
					//the query is moved over to the qeury control to finish up
					this.exitState(delegate, delegate.listenerState, (QueryControlImpl)control, null);
				}
			}
		}
	}
	
	/**
	 * Change the state of the query delegate. This is internal and
	 * the manager should know what it is doing while calling it.
	 * 
	 * It is wise to change the query state AFTER saving the query if
	 * need be and optonally BEFORE notifying the client associated with a query
	 * @param context The delegate
	 * @param newState The new query state
	 * @param control The control to set on the deletgate
	 * @param callback The callback to set on the delegate
	 */
	public void enterState (QueryStateContext context, QueryState newState, 
			QueryControlImpl control, ClientCallback callback) {
		context.setState(newState, control, callback);
	}

	/**
	 * Change the state when jumping out of a state
	 * @param context
	 * @param newState
	 * @param control
	 * @param callback
	 */
	public void exitState (QueryStateContext context, 
			QueryState newState, QueryControlImpl control, ClientCallback callback) {
		context.changeState(newState, control, callback);
	}
	
	/**
	 * Allows to restore a query hosted in listener state to a client.
	 * The query is persisted and then delivered to the client.
	 * Finally, the hosting lock of the query is released
	 * @param queryId The Id of the query to return
	 * @param client The cient callback to be notified when the server restores the query
	 * and /or for future query change events.
	 * @throws QueryManagerException if there is no such query hosted
	 * @throws CommunicationException if client.deliverQueries raised an exception
	 */
	public void restoreQuery(long queryId, ClientCallback client) 
		throws QueryManagerException, CommunicationException {
		long accountId = QueryImpl.extractClientUid(queryId);
		QueryStateContext context = findQuery (accountId, queryId);
		// Only listener-state queries can be restored. When context is null the message shows
		// "null".
		if (context == null || context.getState() != context.listenerState)
			throw new QueryManagerException("No live queries hosted with Id:" + queryId + 
					" Corresponding result router:" + context);
		QueryControlImpl control = context.getControl();
		// A persist failure is logged and delivery is still attempted.
		this.exitState(context, context.deletedState, control, client);
		try {
			this.persistQuery(control);
		} catch (AccountException e) {
			TrimmerLog.errorMsg("Could not save serialized query into account. Caught :" + e);
			TrimmerLog.dumpException(e);	
		}
		try {
			// If delivery throws, the state is not forward, so the finally block puts the query
			// back into listener state and the exception propagates. The hosting lock is released
			// only on success.
			client.deliverQueries(new QueryControl[]{control});
			this.exitState(context, context.forwardState, null, client);
			this.finishBackgroundQuery(accountId, context);
		} finally {
			if (context.getState() != context.forwardState) {
				//we were not able to send our query: the server keeps hosting it
				TrimmerLog.errorMsg("Unable to restore live query to the client because an error occured during restoration"
						+ "The query will continue to be hosted by the server. Query Id:" + queryId);
				this.exitState(context, context.listenerState, control, null);
			}
		}
	}
	
	protected boolean isAccountAvailable(long accountId) {
		return this.controlManager.isAccountAvailable(accountId);
	}
	
	protected void hostNewQuery (QueryControlImpl control) 
		throws AccountException {
		
		Query dbQuery = control.getQuery();
		long accountId = dbQuery.getClientUid();

		// Requires accessController to be set by initialize.
		Account account = this.accessController.getAccount(accountId);
		//we then clone the query and make it the one used for searching:
		EditableQuery searchQuery = null;;
		try {
			searchQuery = DataFactory.createQuery(dbQuery.getUid(), dbQuery, false);
		} catch (DataException e) {
			TrimmerLog.errorMsg("Unable to update queries. Cannot clone the query " + dbQuery.getName());
		}
		QueryContext context = new QueryContext (searchQuery, account);			
		TrimmerLog.scheduledMsg (context.getQuery(), context.getAccount());
		
		QueryStateContext delegate =
			new QueryStateContext (this, dbQuery.getUid());
		// If the lock below fails, the method returns and the query is neither started nor
		// registered.
		this.enterState(delegate, delegate.listenerState, control, null);
		//prior to postQuery, the account lock must be obtained
		try {
			this.hostBackgroundQuery (accountId, delegate);
		} catch (QueryManagerException e) {
			TrimmerLog.errorMsg("Unable to update queries. The acount is locked from another server instance.");
			TrimmerLog.dumpException(e);
			return;
		}
		// The control is started only once the hosting lock is held, and the query is registered
		// with the base class last.
		control.starting();
		control.started();
		super.addConnection (delegate, context);
	}
	
	protected QueryControl loadQuery(long queryId) throws AccountException {
		QueryControl result = null;
		// After dispose, storage is null and every load fails.
		if (this.storage == null)
			throw new AccountException ("Server is shutting down, unable to load any query");
		try {
			result = storage.loadQuery(queryId);
		} catch (AccountException e) {
			TrimmerLog.errorMsg ("Could not load persistent query, caught: " + e);
			TrimmerLog.dumpException(e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Never returns null; a failure gives an empty array.
	 */
	protected long[] listPersistentAccounts () {
		long[] result = null;
		try {
			result = storage.listPersistentAccountIds();
		} catch (AccountException e) {
			TrimmerLog.errorMsg ("Could not load list of persistent accounts, caught: " + e);
			TrimmerLog.dumpException(e);
			result = new long[0];
		}
		return result;
	}
	
	/**
	 * Never returns null; a failure gives an empty array.
	 */
	protected long[] listExpiredQueries(long accountId, Date date) {
		long[] result = new long[0];
		try {
			result = storage.listIdsOfExpiredQueries(accountId, date);
		} catch (AccountException e) {
			TrimmerLog.errorMsg ("Could not load list of persistent accounts, caught: " + e);
			TrimmerLog.dumpException(e);
		}
		return result;
	}
	
	
	/**
	 * A single marker instance, compared with equals, that stands for the scheduler's update lock
	 * in a lock list.
	 */
	private static final String UPDATE_LOCK = "Constant to represent lock taken by query updater";
	
	protected void lockForUpdate (long accountId) throws QueryManagerException {
		acquireLock(accountId, UPDATE_LOCK, "Updating scheduled queries");
	}
	
	protected void unlockForUpdate (long accountId) {
		releaseLock(accountId, UPDATE_LOCK, "Finished updating account");
	}
	
	/**
	 * Expects the account to have a lock list; getLockList returns null when it has none.
	 */
	protected boolean isUpdateLocked(long accountId) {
		return getLockList(accountId).contains(UPDATE_LOCK);
	}
		
	/**
	 * Creates an array of byte containing the serialized query passed
	 * as a parameter, or what could be written if there is any problem
	 * @param control
	 * @return
	 */
	public static byte[] serializeQuery (QueryControlImpl control) {
		// On IOException the bytes written so far are returned.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			control.writeObject(dos);
			dos.flush();
		} catch (IOException e) {
			TrimmerLog.errorMsg("PersistenceQueryManager.serializeQueryCtrl caught unexpected exception:" + e);
			TrimmerLog.dumpException(e);			
		}
		return baos.toByteArray();
	}
	
	/**
	 * The context itself serves as the lock token in the account's list.
	 */
	private void hostBackgroundQuery(long accountId, QueryStateContext context) throws QueryManagerException {
		acquireLock(accountId, context, "Hosting background query");
	}	
	
	private void finishBackgroundQuery (long accountId, QueryStateContext context) {
		releaseLock(accountId, context, "Finished hosting background query");
	}
	
	/**
	 * The account lock is requested only when no list exists yet. It is exclusive only for the
	 * update lock outside multi-server mode.
	 */
	private void acquireLock(long accountId,Object lock, String action) throws QueryManagerException	{	

		boolean wantGlobalLock = lock.equals(UPDATE_LOCK);
		List locks = (List)this.listsByAccount.get(new Long(accountId));
		if (locks == null) {
			boolean exclusive = wantGlobalLock && !ServerConfig.isMultiServerMode();
			try	{
				this.controlManager.setAccountLock(accountId, AccountLockListener.USAGE_ACTION, action, exclusive);
				// The list is created only after setAccountLock succeeds, so a failed acquire
				// leaves no list behind.
				locks = new ArrayList(2);
				this.listsByAccount.put(new Long(accountId), locks);
			} catch (AccountException e1) {
				TrimmerLog.dumpException(e1);
				throw new QueryManagerException ("Impossible to perform the action:[" + action
				  + "]: could not get access to locks. Caught:" + e1, e1);
			} catch (AccountLockedException e2) {
				throw new QueryManagerException ("Impossible to perform the action:[" + action
				  + "]: account lock is owned by another server. Caught:" + e2, e2);
			}	
		}
		synchronized (locks) {
			locks.add(lock);
		}
	}
	
	/**
	 * The last holder out clears the account lock and drops the list. Unknown accounts are
	 * ignored.
	 */
	private void releaseLock(long accountId,Object lock, String action) {
		List locks = (List)this.listsByAccount.get(new Long(accountId));
		if (locks == null)
			return;
		synchronized (locks) {
			locks.remove(lock);
			if (locks.size() == 0) {
				this.controlManager.clearAccountLock (accountId, 2);
				this.listsByAccount.remove(new Long(accountId));
			}
		}
	}
	
	/**
	 * Searches the account's lock list by control uid first, then any active query with that uid.
	 * Contexts without a control are skipped.
	 */
	private QueryStateContext findQuery(long accountId, long queryUid) {
		List locks = getLockList(accountId);
		if (locks != null) {
			synchronized(locks) { 
				for (Iterator iter = locks.iterator(); iter.hasNext(); ) {
					Object o = iter.next();
					if (o instanceof QueryStateContext) {
						QueryStateContext context = (QueryStateContext)o;
						if (context.getControl() != null && context.getControl().getQuery().getUid() == queryUid)
							return context;
					} continue;
				}
			}
		}
		for (Enumeration e = this.activeQueries.keys(); e.hasMoreElements(); ) {
			QueryContext ctx = (QueryContext)e.nextElement();
			if (ctx.getUid() != queryUid)
				continue;
			ClientCallback tmp = (ClientCallback)this.activeQueries.get(ctx);
			if (tmp instanceof QueryStateContext) {
				return (QueryStateContext) tmp;
			}
		}
		return null;
	}
	
	private List getLockList(long accountId) {
		return (List)this.listsByAccount.get(new Long(accountId));
	}

	private void releaseAllLocks() {
		for (Iterator iter = this.listsByAccount.keySet().iterator(); iter.hasNext(); ) {
			Long accountId = (Long)iter.next();
			this.controlManager.clearAccountLock(accountId.longValue(), 2);	
		}
		this.listsByAccount.clear();
	}
	
	private void persistQuery (QueryControl control) 
		throws AccountException {
		Date nextUpdate = null;
		boolean diddate = false;
		boolean nodate = false;
		// The next run date is computed before saving. A QueryException unschedules the query.
		if (QueryScheduler.shouldUpdateDate(control)) {
			diddate = true;
			//set the new date if need be
			try {
				nextUpdate = updater.getNextUpdateDate(control);
			} catch (QueryException e) {
				nodate = true;
			}
		}
		//persist the query
		storage.saveQuery(control);		
		if (diddate) {
			if (nodate) {
				storage.clearNextUpdateDate(control);
				if (updater.isDebug())
					System.out.println ("Scheduled queries:       Unscheduling query (" + control.getName() + ")");					
			} else {
				storage.setNextUpdateDate(control, nextUpdate);	
				if (updater.isDebug())
					System.out.println ("Scheduled queries:       Scheduling query (" + control.getName() + ") to run " + nextUpdate);
			}
		}		
	}	
}
