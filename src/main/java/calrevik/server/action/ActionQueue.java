package calrevik.server.action;

import java.util.ListIterator;
import java.util.Vector;

import calrevik.util.pattern.Queue;

/** 
 * <p>
 * Queue of actions ordered by descending priority.
 * </p>
 *
 */
class ActionQueue extends Queue {
    protected ActionQueueListener listener ;

    /** construct a search action queue.
     *  @param  listener object to receive status change notifications
     *  @see    ActionQueueListener
     */
    public ActionQueue (ActionQueueListener listener) {
        this() ;
        this.listener = listener ;
        // The listener starts at size 0 and must not be null.
        this.listener.setQueueSize(0) ;
    }
    
    public ActionQueue () {
        super() ;
    }

    /** synchronized wrapper over the Queue get method.
     *  @see     Queue
     */
    public synchronized Object get() {
        Object r = super.get () ;
        if (listener != null) {
            listener.setQueueSize(elements_.size()) ;
        }
        return r ;
    }

    /** synchronized wrapper over the Queue put method.
     *  @see     Queue
     */
    public synchronized void put(Object x) {
        // Non-Action objects, and anything put while the queue is closing, are silently dropped.
        if (!closing_ && x instanceof Action) {
            Action action = (Action) x;
            int priority = action.getPriority();
            
            ListIterator i = elements_.listIterator(0);

            int idx = 0;
            // The action goes after every action of equal or higher priority, so equal priorities
            // stay first in, first out. For example, priorities [10,5,5,1] plus a 5 give index 3.
            while(i.hasNext() && ((Action) i.next()).getPriority() >= priority) {
                idx++;
            }
            
            elements_.add(idx, x);
            if (listener != null) {
                listener.setQueueSize(elements_.size());
            }
            // This wakes getters that are blocked on an empty queue.
            notifyAll();            // wake up threads waiting for elements
        }
    }
    
    /**
     * remove actions corresponding to a query (to be used in canceling)
     */
    public synchronized Vector removeActionsFor (calrevik.server.QueryContext query) {
        Vector actions = new Vector() ;
        
        int i = 0 ;
        while (i < elements_.size()) {
            Action currAction = (Action) elements_.get(i) ;
            // Matching is by identity, not equals().
            if (currAction.getQuery() == query) {
                elements_.remove(i);
                actions.addElement(currAction);
            } else {
                i++ ;
            }
        }
        
        if (actions.size() > 0) {
            listener.setQueueSize(elements_.size()) ;
        }
        
        return actions ;
    }
    
    /**
     * pulls an action out of the queue and puts it back in the slot
     * after other actions with the same or a higher priority.
     */
    public synchronized void reposition(Action action) {
        /* 
         * scan through until we hit a lower priority, then put it before that.
         */

        if (!elements_.remove(action)) {
            // cancelled or already moved through
            return ;
        }
        int priority = action.getPriority();
            
        ListIterator i = elements_.listIterator(0);
        
        int idx = 0;
        // Same placement rule as put(). No notifyAll is needed because the element count is
        // unchanged.
        while(i.hasNext()) {
            if (((Action) i.next()).getPriority() < priority) {
                break ;
            }
            idx++ ;
        }
            
        elements_.add(idx, action);
    }
    
    public synchronized void shutdown () {
        this.listener = null ;
        // The listener is cleared first so that shutting down sends no more notifications.
        super.shutdown() ;
    }
    
    protected void sendBlockedStatus() {
      if(listener != null)
        listener.setBlockedCount(blocked_);
    }
}
