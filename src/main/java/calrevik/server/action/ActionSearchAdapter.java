package calrevik.server.action;

import java.util.Vector;

import calrevik.adapter.serverapi.SearchAction;
import calrevik.data.BackendSettings;
import calrevik.data.Query;
import calrevik.storeapi.Account;

/** 
 * Search action handed to wrappers. It passes results and status
 * on to the broker of its action.
 *
 */
public class ActionSearchAdapter implements Cloneable, SearchAction {
    /** The query object containing the search description */
    protected calrevik.server.QueryContext query ;
    /** The action */
    private Action action ;

    /** construct a search adapter for a search action object
     *  @param  search search data
     */
    public ActionSearchAdapter(calrevik.server.QueryContext search) {
        // setAction must be called before found(), status() or getBroker() is used, because they
        // read the action.
        query = search ;
    }
        
    protected void setAction(Action action) {
    	this.action = action ;
    }
    
    /**
     * called by searchers to request a set of settings
     */
    public BackendSettings getBackendSettings(String wrapperClass) {
        return query.getBackendSettings(wrapperClass) ;
    }

    
    /**
     * called by searchers to request the account
     */
    public Account getAccount() {
        return query.getAccount();
    }

    
    /**
     * called by searchers to request the query description object
     */
    public Query getQuery () {
        return query.getQuery() ;
    }
    
    /**
     * called when some results are found. Goes through broker
     */
    public void found (Vector results) {
        // Results arriving while the action has no broker are dropped. That covers the time before
        // assignment, after a requeue and after a final state.
        if (this.getBroker() != null) {
            this.getBroker().deliverResults(results);
        }
    }
    
    /**
     * called to push back out information about the query's status.
     * always sent up through broker
     */
    public void status (int status, int total, String msg) {
        // Status updates are dropped under the same rule.
        if (this.getBroker() != null) {
            this.getBroker().reportStatus(status, total, msg);
        }
    }
    
    protected calrevik.server.QueryContext getQueryWrapper() { 
        return query ; 
    }

    /**
     * The clone shares both the query and the action, so it always sees the same broker.
     */
    public Object clone() {
        ActionSearchAdapter that = new ActionSearchAdapter(this.query) ;
        that.setAction(this.action) ;
        return that ;
        
    }
    
    public String toString() {
      return super.toString() + " state:"+ this.action;
    }
    
    public Broker getBroker() {
    	return action.getBroker() ; 
    }
    
    public Action getAction() {
        return action ;
    }
}
