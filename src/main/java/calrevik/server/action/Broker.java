package calrevik.server.action;

import java.util.Vector;

/**
 * ActionManager calls cancel() while holding the query lock, and terminate() once for each broker
 * thread on shutdown.
 */
public interface Broker {
    public final static int STATE_IDLE = 0;
    public final static int STATE_BUSY = 1;
    public final static int STATE_WAITING = 2;
    public final static int STATE_SUSPENDED = 3;
    public final static int STATE_STOPPED = 4;
    public final static int STATE_ABORTED = 5;
    public final static int STATE_FINISHED = 6;
    
    /**
     * called when this broker has received more results, and they need
     * to be delivered to the receiver.
     */
    void deliverResults(Vector results);
    
    /**
     * called when this broker is changing state, and they need to be
     * delivered to the receiver.
     */
    void reportStatus(int resultState, int total, String backendId);
    
    /**
     * cancels ongoing action execution
     */
    void cancel();
    
    int getBrokerState();
    
    /**
     * terminates the broker
     */
    void terminate();
}
