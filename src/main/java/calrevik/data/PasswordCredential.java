package calrevik.data;

/**
 * A credential made of a login name and a password.
 */
public interface PasswordCredential extends Credential {
	/**
	 * @return the login name associated with this credential
	 */
	public String getName();

	/**
	 * @return the clear password associated with this credential
	 */
	public String getPassword();
}
