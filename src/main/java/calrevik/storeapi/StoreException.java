package calrevik.storeapi;

/**
 *
 * Exception thrown by ContextStorage operations.
 * It just extends Exception for now.
 *
 *
 */
public class StoreException extends Exception {

    public StoreException(String reason) {
	super(reason);
    }

    public StoreException(String msg, Throwable rootCause) {
	// Message only. The cause is attached by initCause, which may be called just once.
	super(msg);
	initCause(rootCause);
    }
}
