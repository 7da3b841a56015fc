package calrevik.server.communication.rmi;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.client.QueryControl;
import calrevik.data.AccountSettings;
import calrevik.data.BackendSettings;
import calrevik.data.BackendSettingsMap;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.Query;
import calrevik.data.Result;
import calrevik.data.CalrevikEvent;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiEmbeddedObjReceiver;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.server.QueryContext;
import calrevik.server.TrimmerLog;
import calrevik.server.communication.CommunicationException;
import calrevik.server.communication.CommunicationManager;
import calrevik.server.communication.HttpStatusException;
import calrevik.server.communication.Surrogate;
import calrevik.server.query.QueryManager;
import calrevik.server.user.AccountException;
import calrevik.storeapi.Account;

/**
 * Main class encapsulating processing from server side to rmi client.
 */
public class RmiSurrogate extends Surrogate
    {
    private RmiSessionImpl session=null;
    /**
     * Keyed by Query objects, so lookups by uid have to scan the keys.
     */
    private Map queryReceivers=new Hashtable(5);// values are ReceiverEntry objects
    /**
     * Maps a query uid (Long) to the receiver waiting for its restoration; an entry exists only
     * while restoreQuery runs.
     */
    private Map restoreReceivers=new Hashtable(5);
    /**
     * Holds pushers still in use; close() resets every pusher still listed.
     */
    private List embeddedObjects=new Vector(2);
    private String clientAddress=null;
    /**
     * Counts failed callbacks of every kind and is never reset; reaching MAX_UNREACHABLE closes
     * the session.
     */
    private int unreachableCount=0;

    protected static final int MAX_UNREACHABLE=10;

    /**
     * Serializes close() with the close triggered by handleUnreachable, so teardown happens once.
     */
    private final Object sessionLock=new Object();

    /**
     * Constructs the object, but defers setup of session binding.
     */
    public RmiSurrogate(CommunicationManager cm,QueryManager qm,long clientUid,Account account)
        {
        handler=cm;
        sink=qm;
        this.clientUid=clientUid;
        this.account=account;
        ready=false;
        }

    /**
     * Binds the rmi session and records the client address used in log messages.
     */
    protected void bindSession(RmiSessionImpl session,String clientAddress)
        {
        this.session=session;
        description="RmiSurrogate (Client Id:"+clientUid+" From:"+clientAddress;
        this.clientAddress=clientAddress;
        }

    /**
     * Must be implemented by all surrogates to check active state, preferably in a synch way.
     *
     */
    protected void checkActive() throws RmiApiException
        {
        awaitInitialization();
        // Disconnected and zombie sessions are both refused; RmiSessionImpl.checkValidity passes
        // this exception on to the client.
        if (state==STATE_DISCONNECTED || state==STATE_ZOMBIE)
            throw new InvalidRmiSessionException("Invalid session. State is:"+state);
        }

    protected void removeEmbeddedObject(EmbeddedObjectOutputStream embeddedPusher)
    	{
    	embeddedObjects.remove(embeddedPusher);
    	}

    /**
     * unuseful for rmi surrogate
     */
    public void disconnect()
        {}
    
    /**
     * Called by remote client to trigger a query launch. Initiates working in other classes.
     * @exception RmiApiException if trhere was a problem in communication between client and proxy.
     */
    void launchQuery(Query target,BackendSettingsMap settings,RmiResultReceiver receiver,boolean map) throws RmiApiException
        {
        QueryContext context=new QueryContext(target,settings,account);
        logQuery(context);
        if (!matchesClient(target.getUid()))// check for proper procedure exeution at client-side
                {
                TrimmerLog.errorMsg("Trying to launch a query with a wrong query id. Requested Query Id:"+target.getUid());
                throw new RmiApiException("Trying to launch a query with a wrong query id. Check EditableQuery.generateId() for details. Query id:"+target.getUid());
                }
        // Registered before the query reaches the manager, because results that arrive with no
        // registered receiver are silently dropped.
        registerReceiver(receiver,context,map);
        sink.addConnection(this,context);
        }

    /**
     * Stops the query identified by the passed query id.
     * @exception RmiApiException if problems occurirng, e.g. query id being fired by some other session.
     */
    void stopQuery(long queryId)  throws RmiApiException
        {
        if (!matchesClient(queryId))// check for proper procedure exeution at client-side
                {
                TrimmerLog.errorMsg("Trying to stop a query not owned by the current session. Query Id:"+queryId);
                throw new RmiApiException("Not owner of query on which stop action was requested. Query id:"+queryId);
                }
        sink.removeQuery(queryId);
        log("STOP",new Long(queryId).toString());
        removeQueryEntry(queryId);
        }

    /**
     * Called by remote client to trigger annexing dynamic contents. Initiates working in other classes.
     * The pusher is first put in our private list then is passed to the query manager.
     * @exception RmiApiException if there was a problem in communication between client and proxy.
     */
    void getEmbeddedContent(EmbeddedObjectReference req,BackendSettings settings,RmiEmbeddedObjReceiver dataReceiver) throws RmiApiException
    	{
        awaitInitialization();
    	// Listed before openEmbedded runs so that close() can reset a pusher mid-transfer. The
    	// pusher removes itself once closed or failed.
    	EmbeddedObjectOutputStream pusher=new EmbeddedObjectOutputStream(this,dataReceiver,req);
    	embeddedObjects.add(pusher);
        log("GETCONTENT",req.toString());
    	try
    		{
    		sink.openEmbedded(req,settings,pusher,account);
    		}
    	catch (EmbeddedException e)
    		{
    		TrimmerLog.errorMsg("Unable to process requested embedded object:"+req+". Caught:"+e);
                TrimmerLog.dumpException(e);
		throw new RmiApiException("Unable to process request. Reference is probably invalid. Check server logs");
    		}
    	}

    /**
     * Called by remote client to cause the server to close the sessions and release all sescions related
     * resources.
     */
    void terminate() throws RmiApiException
	{
    handler.releaseSession(clientUid);
    setState(STATE_DISCONNECTING);
	}

    /**
     * Change current account password
     */
    void changePassword(String oldpwd,String newpwd) throws RmiApiException,ChangePwdException
    	{
    	try 
    		{
    		// An account refusal reaches the client as code 3, an HTTP status failure as code 1.
    		handler.changePassword(account,oldpwd,newpwd);
    		}
    	catch (AccountException e)
    		{
	        	throw new ChangePwdException("Request refused, insufficient permissions",3);
	        	}
    	catch (HttpStatusException e)
    		{
	        	throw new ChangePwdException("Request refused, invalid old pwd or database problem",1);
    		}
    	}

    /**
     * Return settings permanently associated to this account
     */
    AccountSettings fetchAccountSettings() throws RmiApiException
    	{
    	return(account.getAccountSettings());
    	}

    /**
     * Change current account settings
     */
    void saveAccountSettings(AccountSettings newData) throws RmiApiException
	{
	if (newData==null)
		throw new RmiApiException("null argument");	
	try 
		{
		handler.updateAccountSettings(account,newData);
		}
	catch (AccountException e)
		{
		TrimmerLog.dumpException(e);
		throw new RmiApiException("Server internal error. Check with the administrator:"+e);
        }
    }

    /**
     * halts until the persistent ids of all queries belonging to client,
     * have been read (sync)
     */
    long[] listQueryIds() throws RmiApiException
        {
        return handler.listQueryIds(account);
        }

    HashMap listQueries()  throws RmiApiException
        {
        return handler.listQueryInfo(account);
        }

    void restoreQueries(long uids[],RmiResultReceiver caller) throws RmiApiException
        {
        // Stops at the first uid that fails; earlier queries have already been pushed back.
        for (int i=0;i<uids.length;i++)
            restoreQuery(uids[i],caller);
        }

    /**
     * Restores the query with the given id, pushing it back to the given caller
     */
    void restoreQuery(long uid,RmiResultReceiver caller) throws RmiApiException
        {
        // check ownership
        if (!matchesClient(uid))// check for proper procedure exeution at client-side
                {
                TrimmerLog.errorMsg("Trying to save a query not owned by the current session. Query Id:"+uid);
                throw new RmiApiException("Not owner of query on which action was requested. Query id:"+uid);
                }
        try
            {
            // put returns the previous receiver, so a second concurrent restore of the same uid is
            // refused.
            if (restoreReceivers.put(new Long(uid),caller)!=null)
                {
                throw new RmiApiException("Query with Id was already being pushed back. Don't make many concurrent query restorations on the same query");
                }
            // deliverQueries can find the caller only while this call runs, because the finally
            // block removes the entry.
            handler.fetchQuery(uid,this);
            }
        catch (CommunicationException e)
            {
            // A communication failure is only logged; the client gets no exception.
            TrimmerLog.dumpException(e);
            }
        catch (AccountException e)
            {
            TrimmerLog.errorMsg("Error while trying to load query with Id:"+uid);
            TrimmerLog.dumpException(e);
            throw new RmiApiException("unavailable query with Id:"+uid);
            }
        finally
            {// release resource
            restoreReceivers.remove(new Long(uid));
            }
        }

    void saveQuery(QueryControl control) throws RmiApiException
        {
        long uid=control.getQuery().getUid();
        // check ownership
        if (!matchesClient(uid))// check for proper procedure exeution at client-side
                {
                TrimmerLog.errorMsg("Trying to delete a query not owned by the current session. Query Id:"+uid);
                throw new RmiApiException("Not owner of query on which action was requested. Query id:"+uid);
                }

        try
            {
            sink.saveQuery(control);
            }
        catch (Exception e)
            {
            e.printStackTrace();
            throw new RmiApiException("Server internal error. Check with the administrator:"+e);
            }
        }

    void deleteQueryById(long uid) throws RmiApiException
        {
        // check ownership
        if (!matchesClient(uid))// check for proper procedure exeution at client-side
                {
                TrimmerLog.errorMsg("Trying to delete a query not owned by the current session. Query Id:"+uid);
                throw new RmiApiException("Not owner of query on which action was requested. Query id:"+uid);
                }

        sink.deleteQuery(uid);
        log("DELETE",new Long(uid).toString());
        removeQueryEntry(uid);
        }

    /**
     * See Surrogate docs. Sends results back to client
     */
    public void sendNotification(QueryContext context,String featName,Vector results)
        {
		if (!isSessionAlive())// asserts session is alive.
			return;

        // Every element must be a Result, or toArray throws ArrayStoreException.
        Result[] array=(Result[])results.toArray(new Result[results.size()]);
        RmiResultReceiver myReceiver=getReceiver(context);
        // nothing was registered
        if (myReceiver==null)
            return;

    	// Retries until delivery succeeds or handleUnreachable gives up. Each failure waits 500
    	// ms, and any Throwable counts as a failure.
    	for (boolean terminate=false;!terminate;)
    		{
    		try
    			{
                // Every callback to the client holds initLock, so at most one runs at a time per
                // surrogate.
                synchronized (initLock)
                    {
                    myReceiver.resultsReceived(session,context.getUid(),featName,array);
                    }
    	    	terminate=true;
    			}
    		catch (RemoteException e)
                {
    			if (handleUnreachable())
                        return;
                logRetryFailure(e);
                }
            catch (Throwable e)
                {
    			if (handleUnreachable())
                    return;
                logRetryFailure(e);
                }
    		}
        }

    /**
     * See Surrogate docs. Notifies the client that the query completed and unregisters its receiver.
     */
    public void sendUpdate(QueryContext context)
        {
		if (!isSessionAlive())// asserts session is alive.
			return;
        RmiResultReceiver myReceiver=getReceiver(context);
        // nothing was registered
        if (myReceiver==null)
            return;

        // The receiver is removed before notifying, so no further results or events are delivered
        // for this query.
        if (queryReceivers!=null)
            unregisterReceiver(context);

    	for (boolean terminate=false;!terminate;)
    		{
    		try
    			{
                synchronized (initLock)
                    {
                    myReceiver.queryCompleted(session,context.getUid());
                    }
    	    	terminate=true;
    	    	}
    		catch (RemoteException e)
                {
    			if (handleUnreachable())
                    return;
                logRetryFailure(e);
                }
            catch (Throwable e)
                {
    			if (handleUnreachable())
                    return;
                logRetryFailure(e);
                }
                
    		}
        }

    /**
     * See Surrogate docs. Sends events back to client, only to receivers flagged as active.
     */
    public void sendEvent(QueryContext context,String sessionId,CalrevikEvent event)
        {
		if (!isSessionAlive())// asserts session is alive.
			return;

        // Only receivers registered with map true get events.
        RmiResultReceiver myReceiver=getActiveReceiver(context);
        // nothing was registered
        if (myReceiver==null)
            return;

    	for (boolean terminate=false;!terminate;)
    		{
    		try
    			{
                synchronized (initLock)
                    {
                    myReceiver.eventReceived(session,context.getUid(),event);
                    }
    	    	terminate=true;
    			}
    		catch (RemoteException e)
                {
    			if (handleUnreachable())
                    return;
                logRetryFailure(e);
                }
            catch (Throwable e)
                {
    			if (handleUnreachable())
                    return;
                logRetryFailure(e);
                }
    		}
        }

    /**
     * Pushes restored queries back to the receivers waiting for them.
     */
    public void deliverQueries(QueryControl[] array) throws CommunicationException
        {
		if (!isSessionAlive())// asserts session is alive.
			return;

        for (int i=0;i<array.length;i++)
            {
            long uid=array[i].getQuery().getUid();

            // A foreign uid or a missing receiver aborts the rest of the batch with
            // CommunicationException; earlier queries have already been delivered.
            if (!matchesClient(uid))// check for proper procedure exeution at client-side
                    {
                    throw new CommunicationException("Forbidden to restore query not owned:"+uid);
                    }

            // get appropriate caller from hashtable
            RmiResultReceiver receiver=(RmiResultReceiver)restoreReceivers.get(new Long(uid));
            if (receiver==null)
                {
                 throw new CommunicationException("No listening RmiResultReceiver for query:"+uid);
                }

            // tries to notify
        	for (boolean terminate=false;!terminate;)
        		{
        		try
        			{
                    synchronized (initLock)
                        {
                        receiver.queryRestored(session,array[i]);
                        }
    	    	    terminate=true;
        			}
        		catch (RemoteException e)
                    {
        			// Giving up abandons the rest of the array as well.
        			if (handleUnreachable())
                        return;
                    logRetryFailure(e);
                    }
                catch (Throwable e)
                    {
        			if (handleUnreachable())
                        return;
                    logRetryFailure(e);
                    }
        		}
            }
        }

    @Override
    public void close()
        {
        // close rmi session
        synchronized (sessionLock)
            {
            // Teardown runs only while not disconnected; super.close() runs on every call.
            if (getState()!=STATE_DISCONNECTED)
                {
                if (session!=null)
                    session.invalidate();
                queryReceivers.clear();
                restoreReceivers.clear();
                // resets all embedded object outputstreams
                synchronized (embeddedObjects)
                    {
                    // The Vector is locked explicitly, because its own per-method locking does not
                    // cover iteration.
                    for (Iterator it=embeddedObjects.iterator();it.hasNext();)
                        {
                        EmbeddedObjectOutputStream out=(EmbeddedObjectOutputStream)it.next();
                        // A reset pusher throws on every later call, which stops adapters still
                        // writing into it.
                        out.reset();
                        }
                    embeddedObjects.clear();
                    }
                }
    
            super.close();
            }
        }

    @Override
    protected void clearReferences()
        {
        // The receiver helpers check queryReceivers for null because the maps are nulled here.
        session=null;
        queryReceivers=null;
        restoreReceivers=null;
        embeddedObjects=null;
        super.clearReferences();
        }

    /**
     * method used for logging purposes.
     */
    @Override
    protected String getSourceName()
        {
        return clientAddress==null?"unknown address":clientAddress;// unknown address, or not set yet
        }

    protected boolean isSessionAlive()
        {
        awaitInitialization();
        // Only connected sessions receive pushes; touching the session counts each push as
        // activity.
        if (getState()==STATE_CONNECTED)
            {
            session.touch();
            return true;
            }
        else
            return false;
        }

    /**
     * Returns true when the caller should stop retrying: either the session is already
     * disconnected or the limit is reached. The 10th failure closes the session once, because the
     * state is rechecked under sessionLock.
     */
    private synchronized boolean handleUnreachable()
        {
        synchronized (stateLock)
            {
            unreachableCount++;
            }

        if (getState()==STATE_DISCONNECTED)return true;

        if (unreachableCount>=MAX_UNREACHABLE)
            {
            synchronized (sessionLock)
                {
                if (getState()!=STATE_DISCONNECTED)
                    {
                    TrimmerLog.errorMsg("The rmi surrogate connected from client host "+getSourceName()+" with account:"+account+" was unreacheable "+unreachableCount+" times (max is:"+MAX_UNREACHABLE+") Its session is dismissed. Incoming calls will be refused.");
                    close();
                    }
                }
            return true;
            }
        else
            return false;
        }

    private void logRetryFailure(Throwable e)
        {
        // unreachableCount already includes this failure, so the first failure logs 9 more tries
        // and is the only one that dumps a stack trace.
        TrimmerLog.errorMsg("Unable to notify client because of a communication exception. Will retry "+(MAX_UNREACHABLE-unreachableCount)+" more times. Caught:"+e);
        if (unreachableCount==1)
            TrimmerLog.dumpException(e);
        try
            {
            // An interrupt only shortens the pause; the caller's loop retries regardless.
            Thread.sleep(500);
            }
        catch (InterruptedException ie)
            {
            TrimmerLog.dumpException(ie);
            }
        }


    private void removeQueryEntry(long uid)
        {
        // Iterating the Hashtable needs this lock to stay consistent against concurrent puts and
        // removes. Only the first query with that uid is removed.
        synchronized (queryReceivers)
            {
            for (Iterator it=queryReceivers.keySet().iterator();it.hasNext();)
                {
                Query testQuery=(Query)it.next();
                if (testQuery.getUid()==uid)
                    {
                    it.remove();
                    break;
                    }
                }
            }
        }

    /**
     * thread safe
     */
    private RmiResultReceiver getReceiver(QueryContext context)
        {
        if (queryReceivers!=null)
            {
            ReceiverEntry entry=(ReceiverEntry)queryReceivers.get(context.getQuery());
            if (entry!=null)
                return entry.getReceiver();
            }

        return null;
        }

    /**
     * thread safe
     */
    private RmiResultReceiver getActiveReceiver(QueryContext context)
        {
        if (queryReceivers!=null)
            {
            ReceiverEntry entry=(ReceiverEntry)queryReceivers.get(context.getQuery());
            if (entry!=null && entry.isActive())
                return entry.getReceiver();
            }

        return null;
        }

    private void registerReceiver(RmiResultReceiver receiver,QueryContext context,boolean map)
        {
        // An equal Query replaces the previous entry; after clearReferences, registration is
        // skipped.
        if (queryReceivers!=null)
            queryReceivers.put(context.getQuery(),new ReceiverEntry(receiver,map));
        }

    private RmiResultReceiver unregisterReceiver(QueryContext context)
        {
        if (queryReceivers!=null)
            {
            ReceiverEntry entry=(ReceiverEntry)queryReceivers.remove(context.getQuery());
            if (entry!=null)
                return entry.getReceiver();
            }

        return null;
        }


    }
