package calrevik.server.user;

/**
 * Thrown when an account can't be read, written, created or found in the
 * account store.
 */
public class AccountException extends Exception {

	public AccountException(String message) {
		super(message);
	}

	public AccountException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
