package calrevik.rmiapi;

/**
 * Thrown when a call is made with a session the server no longer knows
 * (logged out, timed out or invalidated).
 */
public class InvalidRmiSessionException extends RmiApiException {
    public InvalidRmiSessionException(String message) {
        super(message);
    }
}
