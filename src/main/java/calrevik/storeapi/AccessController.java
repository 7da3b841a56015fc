package calrevik.storeapi;

import java.util.Vector;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.server.control.AccountLock;
import calrevik.server.control.AccountLockedException;
import calrevik.server.security.PermissionException;
import calrevik.server.user.AccountException;
import calrevik.server.user.LoginException2;

/**
 * This interface must be implemented with the desired access policy to
 * the different components of Calrevik: it defines the methods available
 * for handling Calrevik Accounts and Queries.
 * Each method must verify and grant the requested operation.
 * An implementation of this interface is provided by UserManager.
 */

public abstract interface AccessController {
	
	/**
	 * Attempt to open an account for the client with the given credential
	 * (typically initiated by the login attempt).
	 */
	abstract Account lookUpLoginAccess (Credential credential) throws LoginException2;
	
	/**
	 * Attempt to open an account for the client with the given credential.
	 * This is useful to check if an account already exists. If account does 
	 * not exist, null is returned.
	 */
	abstract Account lookUpLoginAccess (String loginName) throws LoginException2;
	
	/**
	 * Returns a list of available accounts. Access might be limited
	 * according to the remote client's credential.
	 */
	 abstract Vector listAccounts() throws AccountException;
	
	/**
 * Creates a new account with the given login password. If the
	 * account already exists or some other exceptional condition 
	 * occurs, an exception will be thrown.
	 * The Account must be opened later, and create query context at 
	 * this time.
	 */
	abstract Account createAccount (String loginName, String password, 
		boolean isReadOnly)
		throws AccountException, PermissionException;
	
	// ------------------------------ METHOD TO MANAGE ACCOUNT
	
		/**
		 * Permanently remove the specified account.
		 */
		abstract void deleteAccount (long id)
			throws AccountException;
		
		/**
		 * Replace the specified account's properties.
		 */
		abstract void modifyAccountProps (Account account, 
			String oldPassword, String newPassword, String modifiedPrivileges)
			throws AccountException, LoginException2;
			
		/**
		 * Overload without the old password. Unlike the four-argument form it declares no
		 * LoginException2. Here the privileges come before the password value, so two adjacent
		 * String arguments are easy to swap by mistake.
		 */
		abstract void modifyAccountProps (Account account, 
			String modifiedPrivileges, String passwordValue) 
			throws AccountException;
	
		/**
		* Check if this account has been locked.
		* The method is used to check if the context recover when using 
		* "Reconnect" should proceed or not (because it can replace an
		* existing context with shared queries).
		* If this is false, tries to authenticate, check if the account 
		* is still locked and so forth.
		*
		* @return true if the account is locked by an exclusive lock
		*/
	
	abstract boolean isLockedAccount (Account account)
		throws AccountException;	
	
		/**
		* Returns the description of all lock preventing an operation owned by 
		* a SUBSCRIBER (client operation) or a MEMBER (job scheduler).
		* The MEMBER lock regflection cancelation of deletion operation since a 
		* member lock indicates than an operation is being processed on that 
		* object (and regflection it above would introduce race condition).
		* The list returned can be empty, so the callee should check.
		*
		* @return array of locks descriptions, which can be empty, but not null.
		*/
	
	abstract String[] getLockDescriptions (Account account, boolean owner)
		throws AccountException;
	
	/**
	 * Takes the account by id rather than by Account object. Both AccountLockedException and
	 * AccountException are declared, so callers must handle each. ignoreKey is part of the
	 * contract every implementation receives.
	 */
	abstract void setAccountLock (long accountId, AccountLock lockSpec,
		boolean ignoreKey)
		throws AccountLockedException, AccountException;
	
	/**
	 * Counterpart of setAccountLock, with the same id and lock spec but no ignoreKey. Only
	 * AccountLockedException is declared. AccountException is not part of this method's contract,
	 * unlike every other account operation here.
	 */
	abstract void clearOwnedAccountLock (long accountId, AccountLock lockSpec)
		throws AccountLockedException;
	
	// ------------------------------ METHODS TO PERFORM QUERIES ON DATABASE 
	
	/**
	 * Returns an opened account with the given account id.
	 */
	abstract Account getAccount (long accountId) 
		throws AccountException;
	
	/** 
	 * Save the specified account status (persistent state);
	 * on failure an exception is thrown.
	 */
	abstract void saveAccountSettings (Account account, AccountSettings settings) 
		throws AccountException;

}
