package calrevik.server.action;

/**
 * Thrown when the action manager receives invalid parameters.
 *
 */
public class ActionException extends Exception {

    /** construct an <code>ActionException</code> 
     *  @param  msg the descriptive message for the exception
     */
    public ActionException (String msg) {
	// Only the message is kept; no cause is chained.
	super(msg) ;
    }
}
