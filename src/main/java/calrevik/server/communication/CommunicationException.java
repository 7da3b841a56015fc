package calrevik.server.communication;

/**
 * Thrown when a client surrogate experiences communication problems such as when receiving a request or when trying to
 * output results.
 */
public class CommunicationException extends Exception
{
    public CommunicationException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is preserved.
     */
    public CommunicationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
