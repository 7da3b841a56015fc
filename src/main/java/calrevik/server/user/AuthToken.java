package calrevik.server.user;

import java.io.UnsupportedEncodingException;

import calrevik.server.security.CryptoKeys;
import calrevik.server.security.PermissionException;
import cryptix.util.core.Hex;

/**
 * Authentication cookie handed to a client after its login. It holds, encrypted
 * with the server's keys, the provider that authenticated the account, the
 * provider's authentication key and the login name, so that the client can log
 * in again with the cookie alone.
 */
class AuthToken {

	private static final String SEPARATOR = "\n";

	private int providerId;
	private String authToken;
	private String login;

	AuthToken(int providerId, String authToken, String login) {
		this.providerId = providerId;
		this.authToken = authToken;
		this.login = login;
	}

	/**
	 * Reads back a cookie made by {@link #getCookie()}.
	 * @throws AccountException the cookie is not one of this server
	 */
	AuthToken(String cookie) throws AccountException {
		String text;
		try {
			text = new String(CryptoKeys.decrypt(Hex.fromString(cookie), true), "UTF-8");
		} catch (PermissionException ex) {
			throw new AccountException("Invalid authentication cookie", ex);
		} catch (RuntimeException ex) {
			throw new AccountException("Invalid authentication cookie", ex);
		} catch (UnsupportedEncodingException ex) {
			throw new AccountException("Invalid authentication cookie", ex);
		}
		int first = text.indexOf(SEPARATOR);
		int last = text.lastIndexOf(SEPARATOR);
		if (first < 0 || first == last) {
			throw new AccountException("Invalid authentication cookie");
		}
		try {
			this.providerId = Integer.parseInt(text.substring(0, first));
		} catch (NumberFormatException ex) {
			throw new AccountException("Invalid authentication cookie", ex);
		}
		this.authToken = text.substring(first + 1, last);
		this.login = text.substring(last + 1);
	}

	/**
	 * @return the cookie, or null when the account has no authentication key.
	 */
	String getCookie() throws AccountException {
		if (authToken == null) {
			return null;
		}
		try {
			String text = providerId + SEPARATOR + authToken + SEPARATOR + login;
			return Hex.toString(CryptoKeys.encrypt(text.getBytes("UTF-8")));
		} catch (PermissionException ex) {
			throw new AccountException("Unable to create the authentication cookie", ex);
		} catch (UnsupportedEncodingException ex) {
			throw new AccountException("Unable to create the authentication cookie", ex);
		}
	}

	int getProviderId() {
		return providerId;
	}

	String getAuthToken() {
		return authToken;
	}
}
