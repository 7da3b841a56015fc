package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

@SuppressWarnings("serial")
public class AccountBackendSettings implements Cloneable, Serializable {

	private boolean accountLogin;

	private BackendSettings backendSettings = null;

	private AccountSettings accountSettings;

	final static long serialVersionUID = 123;

	/**
	 * Returns the login name.
	 * 
	 * <p>
	 * With account login this is the account's login name, otherwise the
	 * login name specified by the backend settings.
	 * </p>
	 */

	public String getLoginName() {
		String lName;
		if (this.isAccountLogin() && accountSettings != null)
			lName = accountSettings.getLoginName();
		else
			lName = getBackendLoginName();
		return lName;
	}

	/**
	 * Returns the login name for the back end.
	 * 
	 * <p>
	 * This does not return the account login name, which comes from the
	 * account settings.
	 * </p>
	 * 
	 * @return the back-end user name, or null if there are no backend settings
	 */

	public String getBackendLoginName() {
		if (backendSettings == null)
			return null;
		else
			return backendSettings.getLogin();
	}

	/**
	 * Sets the backend login name. The login name must be different from null
	 * OR this credential must be an account login.
	 * 
	 * @param login
	 *            new user login name
	 */

	public void setLoginName(String login) throws DataException {
		if (login == null && accountLogin == false)
			throw new DataException("Invalid parameter");
		accountSettings.checkModifiable();
		if (backendSettings != null)
			backendSettings.setLogin(login);
		else if (login != null)
			backendSettings = new BackendSettings(DataFactory
					.createPasswordCredential(login, null));

	}

	/**
	 * Returns the login password.
	 * 
	 * <p>
	 * With account login this is the account's password, otherwise the
	 * login password specified by the backend settings.
	 * </p>
	 */

	public String getLoginPassword() {
		String lPwd;
		if (this.isAccountLogin() && accountSettings != null)
			lPwd = this.accountSettings.getLoginPassword();
		else
			lPwd = getBackendLoginPassword();
		return lPwd;
	}

	/**
	 * Returns the login password used by the backend.
	 * 
	 * @return the backend password, or null if there are no backend settings
	 */

	public String getBackendLoginPassword() {
		if (backendSettings == null)
			return null;
		else
			return backendSettings.getPassword();
	}

	/**
	 * Sets the backend login password. The parameter must be non null unless
	 * this credential is an account login.
	 * 
	 * @param passwd
	 *            new password
	 */
	public void setLoginPassword(String passwd) throws DataException {
		if (passwd == null && accountLogin == false)
			throw new DataException("Invalid parameter");
		accountSettings.checkModifiable();
		if (backendSettings != null)
			backendSettings.setPassword(passwd);
		else if (passwd != null)
			backendSettings = new BackendSettings(DataFactory
					.createPasswordCredential(null, passwd));
	}

	/**
	 * @return returns the accountLogin.
	 */
	public boolean isAccountLogin() {
		return accountLogin;
	}

	/**
	 * Switches the type of authentication.
	 * 
	 * @param accountLogin
	 *            indicates whether the account credentials should be sent to the
	 *            back-end or not.
	 * @throws DataException
	 *             if the resulting AccountBackendSettings would be empty, or
	 *             the account settings are not modifiable.
	 */

	public void setAccountLogin(boolean accountLogin) throws DataException {
		accountSettings.checkModifiable();
		if (!accountLogin && backendSettings == null)
			throw new DataException("Invalid parameter");
		applyAccountLogin(accountLogin);
	}

	/**
	 * Returns the backend credential.
	 * 
	 * @return the backend settings as a credential, or null if there are none.
	 */

	public Credential getBackendCredential() {
		return backendSettings;
	}

	public final String toString() {
		return this.getLoginName() + " = ****";
	}

	// Setup

	protected AccountBackendSettings(String loginName, String loginPassword,AccountSettings accountSettings) {
		this(loginName, loginPassword, false,accountSettings);
	}

	protected AccountBackendSettings(String loginName, String loginPassword,
                                     boolean accountLogin,AccountSettings accountSettings) {
		this.accountSettings = accountSettings;
		backendSettings = loginName == null ? null : new BackendSettings(
		  loginName, loginPassword);
		applyAccountLogin(accountLogin);
	}

	protected AccountBackendSettings(DataInput input, int schemaVersion,AccountSettings	 accountSettings) throws DataException {
		this.accountSettings = accountSettings;
		try {
			readObject(input, schemaVersion);
		} catch (IOException e) {
			throw new DataException(
					"Impossible to reconstruct serialized backend settings. Caught"
							+ e);
		}
	}

	public Object clone() {
		return new AccountBackendSettings(this.getBackendLoginName(), this
                .getBackendLoginPassword(), this.isAccountLogin(),this.accountSettings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int hashCode = 7;
		hashCode = 31 * hashCode
				+ (null == this.getLoginName() ? 0 : this.getLoginName()
						.hashCode());
		return hashCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AccountBackendSettings))
			return false;
		AccountBackendSettings as = (AccountBackendSettings) obj;
        return Objects.equals(this.getLoginName(), as.getLoginName())
                && Objects.equals(this.getLoginPassword(), as.getLoginPassword());
	}

	public void writeObject(DataOutput stream) throws IOException {
		String ln = this.getBackendLoginName();
		String lp = this.getBackendLoginPassword();

		stream.writeBoolean(ln != null);
		if (ln != null)
			stream.writeUTF(ln);
		stream.writeBoolean(lp != null);
		if (lp != null)
			stream.writeUTF(lp);

		stream.writeBoolean(this.isAccountLogin());
	}

	public void readObject(DataInput in, int schemaVersion) throws IOException {

		backendSettings = null;
		String login;
		String password;
		if (schemaVersion >= 12)
			login = in.readBoolean() ? in.readUTF() : null;
		else {
			login = in.readUTF();
		}
		if (schemaVersion >= 12)
			password = in.readBoolean() ? in.readUTF() : null;
		else {
			password = in.readUTF();
		}

		if (login != null && password != null)
			backendSettings = new BackendSettings(login, password);

		if (schemaVersion >= 11)
			applyAccountLogin(in.readBoolean());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(accountSettings);
		writeObject((DataOutput) out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		accountSettings = (AccountSettings) in.readObject();
		readObject(in, 16);
	}

	private void applyAccountLogin(boolean accountLogin) {
		if (accountSettings == null || !accountSettings.isPwdSavingAllowed())
			accountLogin = false;
		this.accountLogin = accountLogin;
	}

}
