/*
 * Checked authentication error; the second constructor attaches the cause through initCause.
 */
package calrevik.securityapi;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
    
    public AuthenticationException(String message, Throwable e) {
        super(message);
        initCause(e);
    }
}
