package calrevik.server.user;

import calrevik.data.AccountBackendSettings;
import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.data.DataFactory;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.CredentialStorageException;
import calrevik.securityapi.CredentialStorageProvider;
import calrevik.securityapi.UserCredentialStorage;
import calrevik.server.TrimmerLog;
import calrevik.storeapi.Account;
import calrevik.storeapi.StoreException;
import calrevik.util.Assert;
import calrevik.util.ResourceBundle;

/**
 * This class represent a user account in calreVik server.
 */
public class UserAccount implements Account {
    
	/** Name given at login time */
	private String loginName;
	/** system wide account id */
	private long accountId;
	/** Id of the provider that created this account */
	private int providerId;
	/** Set to true if the user password cannot be changed. */
	private boolean passwordReadOnly = true;
	/** Set of settings for this account. Created on demand by getAccountSettings(). */
	private AccountSettings accountSettings=null;
	/** authentication cookie issued by calrevik account user layer */
	private String authCookie=null;

	/** Handle on backend access. might be ignored by the current provider. Can be null. */
	private AccessHandle accessHandle;
	/** Provider that created this account. Used to delegate user credential to backends */
	private AuthenticationProvider authProvider;
	/** Handle on the user credential storage plugin. Useful to get the backend credential */
	private CredentialStorageProvider credentialStorage;
    
    /**
     * Creates an account with basic information for an internal account.
     */
    public UserAccount(long accountId, String loginName) {
        // provider 1: internal provider
        this(accountId, loginName, 1, true, null, null);
    }
    
    /**
     * Creates an account with full details.
     */
    public UserAccount(long accountId, String loginName, int providerId, 
            boolean passwordReadOnly, AuthenticationProvider authProvider, CredentialStorageProvider credentialStorage) {
        // Only stores the values. accountSettings stays null until setAccountSettings or
        // getAccountSettings runs.
        this.accountId = accountId;
        this.loginName = loginName;
        this.providerId = providerId;
        this.passwordReadOnly = passwordReadOnly;
        this.authProvider = authProvider;
        this.credentialStorage = credentialStorage;
    }

    public String toString() {
        return "Id:" + this.accountId + " name:"
            + this.loginName;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Any Account implementation with the same id and name is equal, so equals and hashCode
        // rely on only those two fields.
        if (!(obj instanceof Account))
            return false;
        Account account = (Account) obj;
        if (account.getId() == accountId
            && account.getName().equals(loginName))
            return true;
        return false;
    }

    public int hashCode() {
        // The sum is computed as a long and truncated to int. For example, id 5 and name hash 2
        // give 5 + 31*2 = 67. A null loginName throws here.
        return (int) (accountId + 31 * loginName.hashCode());
    }

    /**
     * returns a localized string with the account id and name.
     *
     * @return String with account id and name.
     */
    public String toLocalizedString() {
        // provider 3: LDAP provider
        if( providerId == 3 ) {
            // Provider 3 is the LDAP provider and gets its own message key.
            return ResourceBundle.getCompoundMessage("Account.IdNameLdap", new Object[]{ new Long(accountId), loginName });
        } else {
            return ResourceBundle.getCompoundMessage("Account.IdName", new Object[]{ new Long(accountId), loginName });
        }
    }

    /**
     * Returns the account name.
     * @return account name
     */
    public String getName(){
        return loginName;
    }

    /**
     * @return Server settings where the account is stored.
     */
    public AccountSettings getAccountSettings(){
        // create default account settings if necessary
        if( accountSettings == null ) {
            // Created lazily, so this never returns null.
            accountSettings = new AccountSettings();
        }
        return accountSettings;
    }

    /**
     * Set account settings specific to the server.
     * @param accountSettings settings for this account.
     */
    public void setAccountSettings(AccountSettings accountSettings){
        // null is ignored and the current settings are kept.
        if( accountSettings != null ) {
            this.accountSettings = accountSettings;
        }
    }

    /**
     * Returns the internal id of the account.
     * @return account id
     */
    public long getId(){
        return accountId;
    }

    /**
     * @return true if users using that account shall not be able to modify their password.
     */
    public boolean isPWReadOnly() {
        return passwordReadOnly;
    }

    /**
     * @return true if this is a shared account. Many users can share the saved configuration.
     */
    public boolean isShared() {
        // Negative ids mark shared accounts.
        return accountId < 0;
    }
    
    /**
	 * Return the maximum number of queries that can be managed simultaneously for this account.
	 * Warning: this value applies to each user that shares this account, not globaly to all users
	 * sharing this account.
	 */
    public int getMaxQueriesInContext() {
    	// Read on every call, so a changed system property takes effect at once. Unset,
    	// non-numeric or non-positive values give 10: "abc" logs a parse error, while "0" or "-5"
    	// logs a range error.
    	String sMaxQueries = System.getProperty( "calrevik.user.maxQueriesInContext" );
    	if( sMaxQueries == null )
    		return DEFAULT_MAX_QUERIES_IN_CONTEXT;
    	int maxQueriesInContext = DEFAULT_MAX_QUERIES_IN_CONTEXT;
		try {
			maxQueriesInContext = Integer.parseInt(sMaxQueries);
		} catch (NumberFormatException e) {
			TrimmerLog.errorMsg( "Property [calrevik.user.maxQueriesInContext] should contain a valid numerical value. Current value is: ["+sMaxQueries+"]. Caught:" + e );
		}
		if( maxQueriesInContext <= 0 ) {
			TrimmerLog.errorMsg( "Property [calrevik.user.maxQueriesInContext] should be greater than zero. Current value is: ["+sMaxQueries+"]" );
			maxQueriesInContext = DEFAULT_MAX_QUERIES_IN_CONTEXT;
		}
    	return maxQueriesInContext;
    }

    /** Always returns true. */
    public boolean isValidAccount() {
        return true;
    }
    
    /**
     * @return the cookie to use as an user handle for this account.
     */
    public String getAuthCookie() {
    	return this.authCookie;
    }
    
    /**
     * Set the access handle that was used for the login of the user that owns this account.
     */
    public void setAccessHandle(AccessHandle accessHandle) {
        this.accessHandle = accessHandle;
    }
    
    /**
     * @return an access handle. might be ignored by the current authentication provider. Might be null.
     */
    public AccessHandle getAccessHandle() {
        return this.accessHandle;
    }
    
    /**
     * {@inheritDoc}
     */
    public Credential getBackendCredential(String backendName) throws StoreException {
    	// Reads the field directly, not getAccountSettings(), so settings must have been set
    	// beforehand.
    	Assert.check( accountSettings,
    		"Account settings should never be null, even for a guest. The user layer must take care of providing a valid settings." );
    	Credential res = null;
    	AccountBackendSettings backendSettings = accountSettings.getBackendSettings( backendName );
    	// Try to get the credential from a storage plugin if one is available.
    	if( credentialStorage != null && (backendSettings==null || backendSettings.isAccountLogin()) ) {
	    	try {
	    		UserCredentialStorage userCredentialStorage = credentialStorage.getUserStorage( providerId, loginName );
				if( userCredentialStorage.supportsBackendCredentialManagement(backendName) )
					return userCredentialStorage.loadBackendCredential(backendName);
			} catch (CredentialStorageException ex) {
				throw new StoreException( "Unable to get credential for backend:"+backendName+" provider="+providerId+ " user="+loginName, ex );
			}
    	}
    	if( backendSettings != null ) {
    		if( backendSettings.isAccountLogin() ) {
	    		// Use the login credential of the account, delegated by the provider when there is one
	    		AccessHandle ah = this.getAccessHandle();
                // Provider delegation takes precedence over the handle's own credential, and the
                // handle passed may be null.
                if( authProvider != null )
                    res = authProvider.getDelegatedCredential(loginName,ah);
                else if( ah != null )
                	res = ah.getCredential();
	    	}
	    	else if( backendSettings.getBackendLoginName() != null ) {
	    		// The stored backend login and password are used only when a login name is set.
	    		res = DataFactory.createPasswordCredential(
	    			backendSettings.getBackendLoginName(), backendSettings.getBackendLoginPassword() );
	    	}
    	}
        // Returns null when no rule supplies a credential.
        return res;
    }
    
    /** Returns the provider id associated with this user account. */
    public int getProviderId() {
        return providerId;
    }

    /**
	 * @param authCookie auth cookie sent back to the user to represent his or her identity.
	 */
	protected void setAuthCookie(String authCookie) {
		this.authCookie = authCookie;
	}
	
	/** 
	 * Defines the maximum number of queries that can be managed simultaneously for one account.
	 */
	public static final int DEFAULT_MAX_QUERIES_IN_CONTEXT = 10;
}
