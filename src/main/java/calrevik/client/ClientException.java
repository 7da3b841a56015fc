package calrevik.client;

/**
 * This class describes an exception in the client module.
 * It may wrap another exception that caused it.
 */
public class ClientException extends Exception {
    /**
     * The exception that caused this exception.
     * It is <code>null</code> if there is no such exception.
     */
    private Exception wrappedException;

    /**
     * Constructs a new client exception with the specified detail.
     * @param aMessage the detail message associated with this exception
     */
    public ClientException(String aMessage) {
        super(aMessage);
    }

    /**
     * Constructs a new client exception with the specified detail
     * and wrapped exception.
     * @param aMessage the detail message associated with this exception
     * @param wrappedException the exception that caused this exception
     */
    public ClientException(String aMessage, Exception wrappedException) {
        // The cause is kept only in this field and is not passed to Exception, so it is reached
        // through getWrappedException and not through getCause.
        this(aMessage);
        this.wrappedException = wrappedException;
    }

    /**
     * Retrieves the wrapped exception that occured
     */
    public Exception getWrappedException() {
        // Returns null when the one-argument constructor was used.
        return (wrappedException);
    }
}
