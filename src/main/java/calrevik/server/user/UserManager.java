/*
 * Implements the server's access controller over a SQL account store. The user configuration is
 * merged into the system properties, and the store is built from them. Logins go to a provider
 * registry, locks to a lock manager and query storage to a context storage, and both of those
 * share the one store. A login resolves a provider id and authentication key to an account id.
 * Accounts are rebuilt as records from serialized settings bytes kept per id, and settings changes
 * are written back through saveRecord.
 */
package calrevik.server.user;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.data.DataFactory;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.server.control.AccountLock;
import calrevik.server.control.AccountLockedException;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;
import calrevik.storeapi.AccessController;
import calrevik.storeapi.Account;
import calrevik.storeapi.ContextStorage;
import calrevik.util.ConfigException;
import calrevik.util.PropsUtil;
import calrevik.util.ServerConfig;

/**
 * The account store of the server: it logs users in through the authentication
 * providers, keeps their accounts, settings and locks in the database, and hands
 * out the storage of their queries.
 * The database is configured by the system properties (server.conf) and by the
 * root's conf/user.conf, which is loaded into them.
 */
public class UserManager implements AccessController {

	/** Id of the built-in JDBC provider, which holds the passwords. */
	private static final int INTERNAL_PROVIDER = 1;

	/**
	 * Shared with the lock manager and context storage created in the constructor.
	 */
	private SqlAccountStorage store;
	private ProviderRegistry registry;
	private AccountLockManager lockManager;
	private UserContextStorage contextStorage;

	public UserManager() throws AccountException {
		this(true);
	}

	/**
	 * @param serverMode true for the server, which checks the structure of the
	 * database; false for the administration tools, which may open a database
	 * still to be initialized or upgraded.
	 */
	public UserManager(boolean serverMode) throws AccountException {
		// Must run before the store is built, because the connection settings may come from
		// user.conf.
		Properties props = loadUserConfiguration();
		// A JDBC class property starting with "oracle." selects the Oracle query store; any other
		// value, or none, gives the plain SQL store.
		store = ProviderFactory.createStore(ProviderFactory.createConnectionPool(props), props);
		if (serverMode) {
			store.beginTransaction();
		}
		registry = new ProviderRegistry(ServerConfig.getRoot(), props);
		lockManager = new AccountLockManager(store);
		contextStorage = new UserContextStorage(store);
	}

	private static Properties loadUserConfiguration() throws AccountException {
		String root = ServerConfig.getRoot();
		// A missing root or a missing user.conf leaves the system properties as they are.
		if (root != null && new File(root + ServerConfig.USER_CONF_PATH).exists()) {
			try {
				Properties userConf = PropsUtil.loadProperties(null, root + ServerConfig.USER_CONF_PATH);
				// Laying the system properties over the file values first means existing system
				// properties win on a conflict, and only keys absent from them are added from
				// user.conf.
				userConf.putAll(System.getProperties());
				System.getProperties().putAll(userConf);
			} catch (ConfigException ex) {
				throw new AccountException("Unable to read " + ServerConfig.USER_CONF_PATH, ex);
			}
		}
		return System.getProperties();
	}

	public AccessController getAccessController() {
		return this;
	}

	public ContextStorage getContextStorage() {
		return contextStorage;
	}

	/**
	 * Releases the providers and the database.
	 */
	public void shutdown() {
		// The registry is nulled so a second shutdown skips it; the store is closed on every call.
		if (registry != null) {
			registry.shutdown();
			registry = null;
		}
		store.close();
	}

	/**
	 * Creates the tables of the database anew: every account is lost.
	 */
	public void stop() throws AccountException, PermissionException {
		store.commitTransaction();
		registry.getInternalProvider().reload();
	}

	// ------------------------------ login

	public Account lookUpLoginAccess(Credential credential) throws LoginException2 {
		LoginResult result = registry.login(credential);
		// A null result means no provider accepted the credential.
		if (result == null) {
			throw new LoginException2("Login refused");
		}
		int providerId = result.getProviderId();
		String authKey = result.getAccessHandle().getAuthenticationKey();
		try {
			long id;
			try {
				id = store.findAccountId(providerId, authKey);
			} catch (AccountException ex) {
				// An internal-provider account must already exist, so its lookup failure is final.
				// For other providers a missing row means a first login, so an account row and a
				// settings record seeded from the access handle are created before loading.
				if (providerId == INTERNAL_PROVIDER) {
					throw ex;
				}
				// first login of a user of an outside directory
				id = newAccountId(false);
				store.saveAccount(id, false, providerId, authKey);
				AccountRecord record = new AccountRecord(registry, null, id, providerId, authKey);
				record.initFromAccessHandle(result.getAccessHandle());
				saveRecord(id, record);
			}
			Account account = getAccount(id);
			// The access handle from this login is attached to the returned account.
			account.setAccessHandle(result.getAccessHandle());
			return account;
		} catch (AccountException ex) {
			// Account and permission failures, including a refused licence check for a new
			// account, reach the caller as LoginException2 with the cause's message.
			throw new LoginException2("Login refused: " + ex.getMessage());
		} catch (PermissionException ex) {
			throw new LoginException2("Login refused: " + ex.getMessage());
		}
	}

	/**
	 * @param loginName the authentication cookie given to the client at its last login
	 */
	public Account lookUpLoginAccess(String loginName) throws LoginException2 {
		try {
			// AuthToken decrypts the cookie; one that can't be decrypted or split into its three
			// fields ends as AccountException and so as a refused login.
			AuthToken token = new AuthToken(loginName);
			return getAccount(store.findAccountId(token.getProviderId(), token.getAuthToken()));
		} catch (AccountException ex) {
			throw new LoginException2("Login refused: " + ex.getMessage());
		}
	}

	// ------------------------------ accounts

	public Vector listAccounts() throws AccountException {
		long[] ids = store.listAccountIds(true);
		Vector accounts = new Vector(ids.length);
		for (int i = 0; i < ids.length; i++) {
			try {
				// An unreadable account becomes an UnavailableAccount carrying its error, so one
				// bad row doesn't fail the listing and there is one entry per id.
				accounts.addElement(getAccount(ids[i]));
			} catch (AccountException ex) {
				accounts.addElement(new UnavailableAccount(ids[i], ex));
			}
		}
		return accounts;
	}

	public Account createAccount(String loginName, String password, boolean isShared)
		throws AccountException, PermissionException {
		long id = newAccountId(isShared);
		// The internal provider creates the login first, then the account row is stored with its
		// authentication key. A password login then fetches the access handle that seeds the
		// settings record.
		String authKey = registry.getInternalProvider().createSession(id, loginName, password);
		store.saveAccount(id, isShared, INTERNAL_PROVIDER, authKey);
		LoginResult result = registry.login(DataFactory.createPasswordCredential(loginName, password));
		AccountRecord record = new AccountRecord(registry, null, id, INTERNAL_PROVIDER, authKey);
		record.initFromAccessHandle(result.getAccessHandle());
		saveRecord(id, record);
		return record.createAccount();
	}

	/**
	 * Picks the id of a new account once the licence allows one more account of
	 * its kind. Shared accounts have negative ids.
	 */
	private long newAccountId(boolean isShared) throws AccountException, PermissionException {
		if (isShared) {
			LicenseManager.checkResourcePermission("createdSharedAccounts", Long.toString(store.getLastAccountId() + 1));
			return Math.min(store.getNextQueryId(), 0) - 1;
		}
		LicenseManager.checkResourcePermission("createdPersistentAccounts", Long.toString(store.getLastQueryId() + 1));
		return Math.max(store.getNextAccountId(), 0) + 1;
	}

	public void deleteAccount(long id) throws AccountException {
		AuthenticationProvider provider = registry.getProvider(store.getMaxQueries(id));
		if (provider instanceof UserAuthentication) {
			((UserAuthentication)provider).logout(store.getAccountName(id));
		}
		store.deleteAccount(id);
	}

	public void modifyAccountProps(Account account, String name, String oldPassword, String newPassword)
		throws AccountException, LoginException2 {
		// The old password is checked by logging in again, and a refused login stops before the
		// provider is touched.
		if (registry.login(DataFactory.createPasswordCredential(name, oldPassword)) == null) {
			throw new LoginException2("The old password of " + name + " is wrong");
		}
		modifyAccountProps(account, name, newPassword);
	}

	public void modifyAccountProps(Account account, String name, String newPassword)
		throws AccountException {
		AuthenticationProvider provider = registry.getProvider(account.getProviderId());
		// Only a UserAuthentication provider whose password the registry marks editable may change
		// it.
		if (!(provider instanceof UserAuthentication) || !registry.isPasswordEditable(account.getProviderId())) {
			throw new AccountException("The password of " + account.getName() + " can't be changed here");
		}
		((UserAuthentication)provider).setPassword(store.getAccountName(account.getId()), name, newPassword);
	}

	public Account getAccount(long accountId) throws AccountException {
		AccountRecord record = new AccountRecord(registry, null, accountId,
			store.getMaxQueries(accountId), store.getAccountName(accountId));
		record.loadFromBytes(store.loadAccountSettings(accountId));
		return record.createAccount();
	}

	public void saveAccountSettings(Account account, AccountSettings settings) throws AccountException {
		AccountRecord record = new AccountRecord(registry, null, account.getProviderId(),
			store.getAccountName(account.getId()), account);
		record.setAccountSettings(settings);
		saveRecord(account.getId(), record);
		// The in-memory account gets the new settings only after the store write succeeds, so a
		// failed save leaves it unchanged.
		account.setAccountSettings(settings);
	}

	private void saveRecord(long accountId, AccountRecord record) throws AccountException {
		// The record is serialized in memory and stored as one byte array; getAccount reads that
		// form back through loadFromBytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		record.writeTo(dos);
		try {
			// Flushing pushes any buffered bytes into the array before toByteArray copies it.
			dos.flush();
		} catch (IOException ex) {
			throw new AccountException("Unable to write the account settings", ex);
		}
		store.saveAccountSettings(accountId, bytes.toByteArray());
	}

	// ------------------------------ locks

	public boolean isLockedAccount(Account account) throws AccountException {
		// Lock queries and changes are delegated to the lock manager, which works on the same
		// store.
		return lockManager.isLocked(account);
	}

	public String[] getLockDescriptions(Account account, boolean owner) throws AccountException {
		return lockManager.getLockUsageDescriptions(account, owner);
	}

	public void setAccountLock(long accountId, AccountLock lockSpec, boolean ignoreKey)
		throws AccountLockedException, AccountException {
		// ignoreKey is passed on to the lock manager unchanged.
		lockManager.putLock(accountId, lockSpec, ignoreKey);
	}

	public void clearOwnedAccountLock(long accountId, AccountLock lockSpec) throws AccountLockedException {
		lockManager.releaseLock(accountId, lockSpec);
	}
}
