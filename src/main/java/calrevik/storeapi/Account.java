package calrevik.storeapi;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;

/**
 * This interface defines the Account object.
 * An Account Object handles the managing of a client's queries and context.
 * It is returned by AccessController that does the verification
 * of credential and grant this implementation of the Account.
 * Therefore, hooks for implementation of more specific behavior
 * of Account management should be provided by this interface.
 */

public interface Account {
   abstract String toLocalizedString();
   
   abstract String getName();
   
	abstract AccountSettings getAccountSettings();
	/**
	 * Storing settings persistently is declared separately, in
	 * AccessController.saveAccountSettings.
	 */
	abstract void setAccountSettings(AccountSettings settings);
	
	/**
	 * The same kind of long id that AccessController.getAccount and setAccountLock take.
	 */
	abstract long getId();

   abstract boolean isPWReadOnly();

   abstract boolean isShared();	
	
	abstract int getMaxQueriesInContext();

	abstract boolean isValidAccount();

	abstract String getAuthCookie();

	abstract void setAccessHandle (calrevik.securityapi.AccessHandle userObject);

	abstract calrevik.securityapi.AccessHandle getAccessHandle();
	
	/**
	 * Backend login for user at login time
	 */
	
	 abstract Credential getBackendCredential(String backendName) throws calrevik.storeapi.StoreException;
	 
	 /*
	 * authentication provider id
	 */
	 
	 abstract int getProviderId();
}
