package calrevik.rmiapi;

/**
 * Thrown when the RMI layer cannot be set up from its settings (SSL keystore
 * missing or unreadable, ...).
 */
public class RmiConfigurationException extends Exception {
    public RmiConfigurationException(String message) {
        super(message);
    }

    public RmiConfigurationException(Throwable cause) {
        super(cause);
    }

    public RmiConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
