package calrevik.server.action;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import calrevik.adapter.serverapi.Allocator;
import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.BackendSettings;
import calrevik.data.Domain;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.CalrevikEvent;
import calrevik.server.TrimmerLog;
import calrevik.server.query.QueryResultListener;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;
import calrevik.storeapi.Account;
import calrevik.util.ServerConfig;

/** 
 * The ActionManager object is responsible for scheduling actions on brokers.
 *
 */
public class ActionManager implements ActionScheduler {
    protected QueryResultListener resultSink ;
    protected QueryResultListener eventSink ;
    protected ActionQueueListener listener ;
    protected ActionQueue queue ;
    protected ActionTimer scheduler ;
    /**
     * Maps each QueryContext to a Vector of its outstanding actions. An entry exists only while
     * the query has actions in flight.
     */
    protected Hashtable actionsByQuery; 
    
    /* Broker threads execute wrapper actions */
    protected ThreadGroup brokerGroup ;
    
    /* Shared allocator handed to the brokers */
    protected static Allocator allocator ;
    
    /* number of broker threads to start */
    protected int brokerCount ;
    
    /* Maximum number of retries on query execution failures */
    private int maxFailures ;
    
    /* true if the action manager is shutting down */
    protected boolean closed = false;
    
    final public static String BROKER_GROUP_NAME = "Brokers";
    final public static String BROKERS_PROPERTY = "calrevik.brokers";
    final public static String MAX_FAILURES_PROPERTY="calrevik.maxActionFailure";
    final protected static int DEFAULT_MAX_FAILURES = 5;
    final public static int RETRY_DELAY_MS = 1000;

    /** construct an <code>ActionManager</code> object
     *  @param  eventSink sink for query events
     *  @param  listener object to receive status change notifications
     *  @param  config supplies the allocator
     *  @see    ActionQueueListener
     */
    public ActionManager (QueryResultListener eventSink,
                          ActionQueueListener listener, ServerConfig config) 
                          throws ActionException, PermissionException {
        if (eventSink == null ||
            listener == null ||
            config == null) {
            throw new ActionException (
                "Invalid parameter passed to the constructor: was null"
                ) ;
        }
        this.eventSink = eventSink ;
        this.listener = listener ;
        queue = new ActionQueue (listener) ;
        actionsByQuery = new Hashtable();
        
        scheduler = new ActionTimer(this) ;

        // Read the maximum number of retries on action failure
        try {
            String maxFailureValue = System.getProperty(MAX_FAILURES_PROPERTY);
            if(maxFailureValue!=null) {
                maxFailures = Integer.valueOf(maxFailureValue).intValue();
            }else {
                maxFailures = DEFAULT_MAX_FAILURES ;
            }
        
            // Cap the retry count
            if(maxFailures >= 31) {
                maxFailures = DEFAULT_MAX_FAILURES ;
            }
        
        }catch(NumberFormatException nfe) {
            maxFailures = DEFAULT_MAX_FAILURES ;
        }
        
        // Check License - may be denied
        LicenseManager.checkResourcePermission("brokers", System.getProperty(BROKERS_PROPERTY, "10"));
        
        try {
            // A non-numeric count falls back to 10. A count of 0 or below starts no broker.
            brokerCount = Integer.valueOf(System.getProperty(BROKERS_PROPERTY, "10")).intValue();
        }catch (NumberFormatException nfe) {
            // Invalid broker count: fall back to ten.
            brokerCount = 10;
        }
        
        brokerGroup = new ThreadGroup(
            Thread.currentThread().getThreadGroup(),
            BROKER_GROUP_NAME
            ) ;
        // No thread in this group can run above MIN_PRIORITY.
        brokerGroup.setMaxPriority(Thread.MIN_PRIORITY) ;
        
        // This lowers the priority of the calling thread too, and the change outlasts the
        // constructor.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY) ;
        
        // the allocator is shared and only set once
        if ( allocator == null ) {
            // The allocator is static, so the first manager's config wins. shutdown() clears it,
            // and the next manager built afterwards fetches it again.
            allocator = config.getAllocator() ;
        }
        
        // broker threads
        this.listener.setBrokerCount(brokerCount) ;
        for (int i = 0 ; i < brokerCount ; i++) {
            BaseBroker broker = new BaseBroker(this, brokerGroup,
                "Broker (" + String.valueOf(i+1) + ")", queue, ActionManager.allocator) ;
            // Thread.setPriority is capped at the group maximum, so brokers actually run at
            // MIN_PRIORITY.
            broker.setPriority(3) ;
            broker.start() ;
        }
    }
    
    /** Sets the sink receiving query results and events.
     *  @param  anHandler sink for query events
     *  @see    QueryResultListener
     */
    public void setResultSink (QueryResultListener anHandler) 
    throws ActionException {
        if (anHandler == null) {
            throw new ActionException("Invalid parameter passed: was null") ;
        }
        resultSink = anHandler ;
    }
    
    public void scheduleQuery (calrevik.server.QueryContext search, int priority, boolean split) {
        if (closed)
            return ;
        
        Vector actions = null ;
        
        // Make sure no action is already running on this query
        if (!actionsByQuery.containsKey(search) && search != null) {
            actions = new Vector();
            actionsByQuery.put(search, actions);
        }else {
            return;
        }

        // Queue up one search adapter per backend of the domain selection

        for (Enumeration e = search.getQuery().getDomainSelection().getBackends();
             e.hasMoreElements(); ) {
            String backendName=null;
            
            try {
                backendName=((Domain)e.nextElement()).getInternalName();
            } catch (Exception ex) {
                TrimmerLog.errorMsg("Scheduler: uh oh, I don't known what to do with the domain of query [ " +
                                    search.getUid() + "] (domain=" + search.getQuery().getDomainSelection() + ")") ;
                // A backend that cannot be resolved is skipped. If every backend is skipped, the
                // query stays indexed with an empty Vector.
                continue;
            }
            ActionSearchAdapter querycopy = new ActionSearchAdapter(search);
            // One retryable, non-embedded action is made per backend, each with its own adapter.
            Action action = new Action(querycopy, backendName, priority, true,false);
            querycopy.setAction(action);
        
            actions.addElement(action);
        }
        // Actions are queued under the query lock, so cancelQuery, which takes the same lock, sees
        // either none of them queued or all of them.
        synchronized(search) {
	        for(int i=0; i< actions.size(); i++) {
	        	Action a = (Action) actions.elementAt(i);
	            queue.put(a);
	        }
        }
    }

    public void scheduleEmbeddedRequest(EmbeddedObjectReference eoRef, BackendSettings bset, 
                                 EmbeddedObjectReceiver call, int priority, Account acct) 
                                 throws EmbeddedException{
        if (closed)
            return ;
        
        Action action = null ;

        EmbeddedObjectRequest request = new EmbeddedObjectRequest(eoRef, bset, call, acct);
            
        String wrapperClass = eoRef.getBackendName();

        // Create the action and insert it on the queue
        
        action = new Action(request, wrapperClass, priority, false,true);
        request.setAction(action);

        queue.put(action);       
    }

    public void cancelQuery (calrevik.server.QueryContext query) {
        if (closed) return;

        // Copies are pulled from the queue and the timer before running actions are cancelled, so
        // no broker can pick one up in between.
        synchronized(query) {
            Vector queryActions = (Vector) actionsByQuery.get(query);
            if (queryActions == null) return;

            // First remove queued up copies of action.
            Vector actionsRemoved = queue.removeActionsFor(query);
            Vector actionsDelayed = scheduler.cancelFor(query);

            // Cancel ALL actions currently handled by brokers
            Enumeration e = queryActions.elements() ;
            while (e.hasMoreElements()) {
                Action action = (Action) e.nextElement();
                Broker broker = action.getBroker() ;
                // STATE_ASSIGNED marks the action as cancelled. markCompleted, retryOrFail and
                // completeAction then complete it without retrying.
                action.setState(Action.STATE_ASSIGNED);
                if (broker != null) {
                    broker.cancel() ;
                }
            }

            if(actionsRemoved.size() > 0) {
                e = actionsRemoved.elements() ;
                while (e.hasMoreElements()) {
                    ((Action) e.nextElement()).setState(Action.STATE_COMPLETED);
                }
            }
            if(actionsDelayed.size() > 0) {
                e = actionsDelayed.elements();
                while(e.hasMoreElements()) {
                    ((Action) e.nextElement()).setState(Action.STATE_COMPLETED);
                }
                listener.setPendingCount(scheduler.pendingCount());
            }
            
            // Because the entry is gone, later removeFromIndex calls for the cancelled actions
            // find nothing, and searchCompleted is not sent.
            actionsByQuery.remove(query);
        }
    }
    
    public void setQueryPriority (calrevik.server.QueryContext search, int priority) {
        if (closed) return ;

        Enumeration e = null ;
        Vector queryActions = (Vector) actionsByQuery.get(search) ;

        if (queryActions == null) {
            return ;
        }

        e = queryActions.elements() ;
        while (e.hasMoreElements()) {
            Action action = (Action) e.nextElement() ;
            action.setPriority(priority) ;
            // Only actions still waiting in the queue move. Delayed actions carry the new priority
            // when they are enqueued again.
            queue.reposition(action) ;
        }
    }

    /**
     * gives action to broker to execute
     */
    public void assignBroker (Action action, Broker broker) {
        // This also increments retries.
        action.setState(Action.STATE_RETRYING);
        action.setBroker(broker);
    }

    /**
     * called when an action has more results in hand.
     */
    public void deliverResults (Action action, Vector results) {
        if (closed) {
            action.setState(Action.STATE_FAILED);
            return;
        }

        // shortcuts: no results?
        if ((action.getState() == Action.STATE_RETRYING) && (results != null) && (results.size() > 0) ) {
            resultSink.receiving (action.getQuery(), action.getBackendName(), results) ;
            eventSink.receiving (action.getQuery(), action.getBackendName(), results) ;    
        }
    }

    /**
     * called by an action signaling that it has completed.
     */
    public void markCompleted (Action action) {
        if (action.getState() == Action.STATE_ASSIGNED) {
            action.setState(Action.STATE_COMPLETED);
        }
    }
    
    /**
     * called to schedule a failed action again if the number of tries
     * isnt exhausted, otherwise fail the action immediately.
     */
    public void retryOrFail (Action action) {
        if (closed) {
            action.setState(Action.STATE_FAILED);
            return ;
        }
        
        // Embedded objects are never retryable
        if(!action.isRetryable()) {
            action.setState(Action.STATE_FAILED) ;
            return ;
        }
        
        switch (action.getState()) {
            case Action.STATE_RETRYING:
                // REQUEUED clears the broker and drops the priority to 1 before the retry count is
                // checked.
                action.setState(Action.STATE_REQUEUED) ;

                // With the default of 5, retries are delayed 4s, 8s, 16s and 32s, and the fifth
                // failure gives up.
                if (action.getRetries() >= maxFailures) {
                    TrimmerLog.wrapperTraceMsg(
                           action.getQuery() != null ? action.getQuery().getQuery() : null,
                           action.getBackendName(),
                           "unavailable after " + maxFailures + " tries"
                        ) ;

                    // can't queue this up again, tell everyone
                    // that backend was unreachable.
                    dispatchEvent(
                        action,
                        new CalrevikEvent(
                            7,
                            72,
                            action.getQueryId(),
                            action.getBackendName(),
                            "unable to process query after " + maxFailures + " tries"
                            )
                        ) ;

                    // The action must leave the index before it fails, because this may send
                    // searchCompleted when it is the last action of its query.
                    removeFromIndex(action) ;
                    action.setState(Action.STATE_FAILED) ;
                } else {
                    // NEW is what lets enqueueAction put the action back on the queue once the
                    // delay ends.
                    action.setState(Action.STATE_NEW) ;
                    // For example, after the second assignment retries is 2, and the delay is 1000
                    // * 2^3 = 8000 ms.
                    long delay = 1000L * (long) Math.pow(2, 1 + action.getRetries());
                    scheduler.schedule(action, delay);
                    listener.setPendingCount(scheduler.pendingCount()) ;
                }
                break ;
            // A cancelled action is completed and never retried.
            case Action.STATE_ASSIGNED:
                action.setState(Action.STATE_COMPLETED) ;
                break;
            default:
                break;
        }
    }
    
    /**
     * called to request an action be terminated as soon as
     * possible. will not be requeued.
     */
    public void discardAction (Action action) {
        if (closed) {
            action.setState(Action.STATE_FAILED) ;
            return ;
        }
        removeFromIndex(action) ;
        action.setState(Action.STATE_FAILED) ;
    }
    
    /**
     * called by broker to report back on completion of an action.
     */
    public void completeAction (Action action) {
        if (closed) {
            action.setState(Action.STATE_FAILED) ;
            return ;
        }
        
    	// Embedded actions are not in the index.
    	if (!action.isEmbedded()) {
        	removeFromIndex(action) ;
    	}
        
        // Actions in any other state keep it. Because removeFromIndex ran above while the state
        // was not yet COMPLETED, a normal finish of the last action does send searchCompleted.
        switch (action.getState()) {
            case Action.STATE_RETRYING:
                action.setState(Action.STATE_COMPLETED) ;
                break ;
            case Action.STATE_ASSIGNED:
                action.setState(Action.STATE_COMPLETED) ;
                break ;
            default:
                break ;
        }
    }
    
    /**
     * used to forward status events to the listeners.
     */
    public void dispatchEvent (Action action, CalrevikEvent evt) {
        if (closed) {
            return;
        }

        // Events for embedded requests never reach the sinks. Only id 7 is logged.
        if(action.isEmbedded()) {
            if(evt.getId() == 7) {
                TrimmerLog.errorMsg("Error while processing embedded object request for wrapper:"+action.getBackendName()+" Event received:"+evt) ;
            }
            return;
        }
        
        resultSink.status(action.getQuery(), action.getBackendName(), evt) ;
        eventSink.status (action.getQuery(), action.getBackendName(), evt) ;
    }
    
    
    /* Enqueue a fresh action
     */
    public void enqueueAction(Action action) {
        if (closed) {
            action.setState(Action.STATE_FAILED) ;
            return ;
        }
        // Only an action still NEW goes back on the queue. Anything else, such as a cancelled
        // action, is completed instead.
        if(action.getState() == Action.STATE_NEW) {
            queue.put(action) ;
        }else {
            action.setState(Action.STATE_COMPLETED) ;
        }
        listener.setPendingCount(scheduler.pendingCount()) ;
    }

    public void shutdown() {
        // End this action manager immediately
        // If other thread invokes this action manager, they'll simply return.
        closed = true ;
        resultSink = null;
        eventSink = null;
        listener = null;

        Enumeration actionsByUserE = this.actionsByQuery.elements() ;
        while(actionsByUserE.hasMoreElements()) {
        	Vector actions = (Vector) actionsByUserE.nextElement();
        	Enumeration e = actions.elements();
            while (e.hasMoreElements()) {
            	Action action = (Action) e.nextElement();
                // RETRYING actions are left to their broker, which then reaches the closed path
                // and fails them.
                if (action.getState() != Action.STATE_RETRYING) {
                    action.setState(Action.STATE_FAILED);
                }
            }
            actions.removeAllElements();
        }
        actionsByQuery.clear();
        actionsByQuery=null;
         
        // terminate broker threads
        Thread[] brokers = new Thread[brokerGroup.activeCount()];
        
        // enumerate may return fewer threads than activeCount reported, so only the first count
        // slots are used.
        int count = brokerGroup.enumerate(brokers);
        
        // No more actions!
        System.out.println("Running wrappers are shutting down...");
        for(int i=0; i<count;i++) {
        	
        	if(!(brokers[i] instanceof Broker)) {
        		// not a broker
        		continue;
        	}
        	((Broker)brokers[i]).terminate();
        }
        System.out.println("Running wrappers: shutting down completed");
        queue.shutdown() ;
        queue = null ;

        scheduler.shutdown() ;
        scheduler = null ;

        // The allocator is static, so this shuts it down for every manager that shares it.
        allocator.shutdown() ;
        allocator = null ;
        
        brokerGroup = null;
    }
    
    
    // -----------
    
    protected void removeFromIndex(Action action) {
    	if(action.isEmbedded()) {
    		// Embedded actions are not indexed by query 
    		return ;
    	}
    	calrevik.server.QueryContext query = action.getQuery() ;
        boolean terminated = false;
        
        // The sinks are notified after the lock is released.
        synchronized(query) {
	        Vector actions = (Vector) actionsByQuery.get(query);
	        if (actions != null) {
	        	actions.removeElement(action);
	            /**
	             * Clean the index for the query once its last action is gone.
	             * The done notification is only sent if the last action was
	             * not already marked completed.
	             */
	            if(actions.size()==0) {
	                // completeAction calls this while the state is still RETRYING, so a normal
	                // finish counts as not completed here.
	                if(action.getState()!= Action.STATE_COMPLETED && !action.isEmbedded()) {
	                	terminated = true ;
	                }
	                actionsByQuery.remove(query);
	            }
	        }
        }
        
        // Notify completion of search
        if(terminated) {
            resultSink.searchCompleted(query);
            eventSink.searchCompleted(query);
        }
    }

    /**
     * Sets the shared allocator.
     */
    protected static void setAllocator (Allocator allocator) {
     // This replaces the allocator for managers created afterwards. Brokers already running keep
     // the one they were given.
     ActionManager.allocator = allocator ;
    }
    
    public String describe() {
        return this.scheduler.describe();
    }
}
