package calrevik.adapter.serverapi.result;

import java.util.Vector;

/**  
 * Objects implementing this interface are used by actions which need to
 * signal their results to the client reactively (i.e. asynchronous mode)
 * instead of returning it once the execute() method terminates. 
 */
public interface ResultReceiver {

    /**
     * Signals a found item to the client. Once found() has been called, the
     * item becomes owned by the ResultReceiver and will deleted
     * as soon as the search is finished (or aborted).
     */
    public void found(Vector results);

    /**
     * Signals the status of the action to the client.
     */
    public void status(int code, int total, String message);
}
