/*
 * Checked exception declared by AuthenticationProvider.login, separate from
 * AuthenticationException; the second form attaches a cause.
 */
package calrevik.securityapi;

public class LoginFailedException extends Exception {
    public LoginFailedException(String message) {
        super(message);
    }
        
    public LoginFailedException(String message, Throwable e) {
        super(message);
        initCause(e);
    }
}
