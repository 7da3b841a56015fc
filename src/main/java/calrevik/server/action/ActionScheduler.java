package calrevik.server.action;

import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.data.BackendSettings;
import calrevik.data.EmbeddedObjectReference;
import calrevik.storeapi.Account;

/** 
 * <p>
 * This interface is the API for objects responsible for
 * scheduling individual actions, or a query split up into actions.
 * </p>
 *
 */
public interface ActionScheduler {
    
    /* Priorities for various types of actions */
    public final static int MAX_PRIORITY        = 10 ;
    /**
     * A higher value runs first, because ActionQueue keeps descending order. A requeued action
     * drops to MIN_PRIORITY.
     */
    public final static int DEFAULT_PRIORITY    = 5 ;
    /**
     * MIN_PRIORITY is the value a requeued action is reset to.
     */
    public final static int MIN_PRIORITY        = 1 ;

    /**
     *  Queue up a query for brokers to pick up and execute.
     *  @param  search search data
     *  @param  priority the priority to be assigned to the query
     *  @param  split split flag
     */
    void scheduleQuery(calrevik.server.QueryContext search, int priority, boolean split) ;
    
    /**
     *  Queue up an embedded object request for brokers to pick up and execute.
     *  @param  eoRef embedded object data
     *  @param  bset database access properties
     *  @param  call listener that will get the returning embedded objects  
     *  @param  priority the priority to be assigned to the request
     *  @param  acct the account of the request
     */
    void scheduleEmbeddedRequest(EmbeddedObjectReference eoRef, BackendSettings bset, 
                                 EmbeddedObjectReceiver call, int priority, Account acct)
    throws EmbeddedException;
    
    /**
     *  cancel a query. All instances of the query
     *  currently queued up for or already being executed
     *  will be aborted.
     *  @param  search search context of query being aborted.
     */
    void cancelQuery(calrevik.server.QueryContext search) ;
    
    /**
     * Change priority of the query
     */
    void setQueryPriority(calrevik.server.QueryContext query, int priority) ;
}
