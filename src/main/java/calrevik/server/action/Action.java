package calrevik.server.action;

import calrevik.adapter.serverapi.WrapperAction;
import calrevik.server.TrimmerLog;

/** 
 * An action is a unit of work scheduled by the ActionManager and run by a broker.
 *
 */
public class Action implements Cloneable {
    /* state that this action was created and queued */
    public static final int STATE_NEW        = 0 ;
    /* state that the action has been assigned to a broker */
    public static final int STATE_RETRYING   = 1 ;
    /* state that this action has been requeued */
    public static final int STATE_REQUEUED   = 2 ;
    /* state that cancellation of this action has been requested */
    public static final int STATE_ASSIGNED   = 3 ;
    /* state that this action has been completed */
    public static final int STATE_COMPLETED  = 4 ;
    /* state that this action has been cancelled */
    public static final int STATE_CANCELLED  = 5 ;
    /* state that this action has been failed */
    public static final int STATE_FAILED     = 6 ;
    
    /* Name of the backend this action runs against */
    protected String backendName = null;
    
    /* The Broker scheduled for this action */
    protected Broker broker = null;
    
    /* number of retries on scheduling this action, if any */
    protected int retries = 0 ;
    
    /* The priority for scheduling this action */
    protected int priority ;
    
    /* The query wrapper */
    private WrapperAction wrapper = null;
    
    /* Retryable action */
    private boolean retryable ;
        
    /* Embedded action */
    private boolean embedded ;
    
    /* The action state */
    protected int state = STATE_NEW ;

    public Action(WrapperAction searchAdapter,
                  String backendName,
                  int priority,
                  boolean retryable,
                  boolean embedded) {
        this.backendName = backendName ;
        this.broker = null ;
        this.retries = 0 ;
        this.priority = priority ;
        this.state = STATE_NEW ;
        this.retryable = retryable ;
        this.embedded = embedded ;
        this.wrapper = searchAdapter;
    }
    
    
    /**
     * Only search actions have a query; embedded requests return null here.
     */
    public calrevik.server.QueryContext getQuery () { 
    	if(wrapper instanceof ActionSearchAdapter) {
    		return ((ActionSearchAdapter)wrapper).getQueryWrapper(); 
    	}
    	return null ;
    }
    
    public String getBackendName () { return backendName ; }
    
    protected boolean isRetryable() {
        return this.retryable ;
    }
    
    protected boolean isEmbedded() {
        return this.embedded ;
    }
    
    /**
     * Embedded requests have no query and report -1.
     */
    protected long getQueryId() {
    	if(wrapper instanceof ActionSearchAdapter) { 
    		return ((ActionSearchAdapter)wrapper).getQueryWrapper().getUid(); 
    	}
    	return -1 ;
    }
    
    
    public int getState () { return state ; }
    
    /**
     * Entering STATE_RETRYING adds one to retries, so retries counts every broker assignment, the
     * first one included. Entering STATE_REQUEUED drops the broker and the priority. Any of the
     * three final states drops the backend name and the broker. An unknown value is logged and the
     * state stays as it was.
     */
    protected void setState (int newState) {
        switch (newState) {
            case STATE_RETRYING:
                ++retries ;
                break ;
            case STATE_REQUEUED:
                broker = null ;
                // A requeued action falls to 1, the lowest priority, so it is queued behind every
                // waiting action with a higher priority.
                priority = 1 ;
                break ;
            case STATE_ASSIGNED:
                break ;
            case STATE_COMPLETED: case STATE_CANCELLED: case STATE_FAILED:
                // After this, getBackendName() returns null, so callers must read the backend name
                // before they finish or fail an action.
                clearReferences() ;
                break ;
            case STATE_NEW:
                break ;
                
            default:
                TrimmerLog.errorMsg("Action.setState(): unknown state: " + newState) ;
                return ;
        }
        state = newState ;
    }
    
    public Broker getBroker () { return broker ; }
    
    public void setBroker (Broker broker) { this.broker = broker ; }
    
    public int getPriority () { return priority ; }
    
    protected void setPriority (int priority) { this.priority = priority ; }
    
    public int getRetries () { return retries ; }
    
    public WrapperAction getWrapper () {
        return wrapper;        
    }

    /**
     * Object.clone is shallow, so the copy shares its wrapper and broker with this action.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone() ;
    }
    
    public String toString() {
        return super.toString() + " Retries:"+ this.retries + " Priority:"+this.priority ;
    }
    
    private void clearReferences() {
        backendName = null ;
        broker = null ;
    }
}
