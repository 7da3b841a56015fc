package calrevik.server.user;

/**
 * Thrown when a login is refused by the server. A status is the HTTP-like
 * status that is reported to the client (404: the account is already in use).
 */
public class LoginFailedException extends Exception {

	public LoginFailedException(int status) {
		super("Login refused, status " + status);
	}

	public LoginFailedException(String message) {
		super(message);
	}
}
