/*
 * Checked error from credential storage providers and per-user storages; the second constructor
 * records a cause.
 */
package calrevik.securityapi;

public class CredentialStorageException extends Exception {
    public CredentialStorageException(String message) {
        super(message);
    }
    
    public CredentialStorageException(String message, Throwable e) {
        super(message);
        initCause(e);
    }
}
