package calrevik.server.communication;

/**
 * Thrown when reporting http errors. This exception allows acumenting with the http
 * error that is sent to the client.
 */
public class HttpStatusException extends Exception {
	/**
	 * Constructs the HttpStatusException by a message and the reason id
	 * @param msg Error message
	 * @param reason Id of the corresponding HttpStatusException
	 */
	public HttpStatusException(String msg, int reason) {
		super(msg);
		reasonId = reason;
	}
	
	/**
	 * Constructs the HttpStatusException by a message, the reason id
	 * and an exception to be chained
	 * @param msg Error message
	 * @param reason Id of the corresponding HttpStatusException
	 * @param cause Exception to be chained to this (HttpStatusException)
	 */
	public HttpStatusException(String msg, int reason, Throwable cause) {
		this(msg, reason);
		// super(msg) leaves the cause unset, so this first initCause succeeds. A later initCause
		// on the same instance throws IllegalStateException.
		initCause(cause);
	}
	

	/**
	 * Constructs the HttpStatusException by a message, the reason id
	 * and a textual description of the error
	 * @param msg Error message
	 * @param reason Id of the corresponding HttpStatusException
	 * @param text Textual error description
	 */
	public HttpStatusException(String msg, int reason, String text) {
		super(msg);
		reasonId = reason;
		// Only this constructor sets reasonText. The others leave it null.
		reasonText = text;
	}
	
	/**
	 * Usually one of the constants below, but any int is accepted.
	 */
	private int reasonId;
	
	private String reasonText;
	
	/**
	 * Http error code 403.
	 */
	public static final int FORBIDDEN = 403;
	
	/**
	 * Http error code 404.
	 */
	public static final int NOT_FOUND = 404;
	
	/**
	 * Http error code 405.
	 */
	public static final int METHOD_NOT_ALLOWED = 405;
	
	/**
	 * Http error code 406.
	 */
	public static final int NOT_ACCEPTABLE = 406;

	/**
	 * Http error code 408.
	 */
	public static final int REQUEST_TIMEOUT = 408;
	
	/**
	 * Http error code 500.
	 */
	public static final int INTERNAL_ERROR = 500;
	
	/**
	 * Provides the Id of the given HttpStatusException
	 * @return the id of this (HttpStatusException)
	 */
	public int getReasonId() {
	    return reasonId;
	}

	/**
	 * Provides additional description of the error
	 * @return textual description of the error
	 */
	public String getReasonText() {
	    return reasonText;
	}
    
    /**
     * Encodes the error onto a String
     * @return the string representation of the error
     */
    public String toString() {
	// The reason text is not included, only the numeric id.
	return super.toString() + " Reason Id: " + getReasonId();
    }
}
