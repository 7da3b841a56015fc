package calrevik.server.user;

/**
 * Thrown by the access controller when the credential or the password of an
 * account is refused.
 */
public class LoginException2 extends LoginFailedException {

	public LoginException2(String message) {
		super(message);
	}
}
