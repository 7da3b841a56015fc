/*
 * Gives wrappers run outside the server a minimal account: it holds a name and settings that are
 * created on demand, and answers the other account queries with fixed values. WrapperRunner
 * creates it, and when both a login and a password are set it attaches settings that hold
 * per-backend credentials. getBackendCredential later turns those credentials into a password
 * credential.
 */
package calrevik.adapter.tool;

import calrevik.data.AccountBackendSettings;
import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.data.DataFactory;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.storeapi.Account;

class AccountImpl implements Account {
    private AccountSettings accountSettings;
    private String name;


    public AccountImpl(String name) {
        this.name = name;
    }

    public String toLocalizedString() {
        return null;
    }


    public String getName() {

        return this.name;
    }

    /**
     * Creates empty settings on the first call, so this getter never returns null. Later calls
     * return the same instance until setAccountSettings replaces it.
     */
    public AccountSettings getAccountSettings() {

        if (this.accountSettings == null) {
            this.accountSettings = new AccountSettings();
        }
        return this.accountSettings;
    }

    public void setAccountSettings(AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }


    public long getId() {

        return 23;
    }


    public boolean isPWReadOnly() {
        return true;
    }


    public boolean isShared() {

        return false;
    }


    public int getMaxQueriesInContext() {

        return 15;
    }


    public boolean isValidAccount() {

        return true;
    }


    public String getAuthCookie() {

        return null;
    }


    public void setAccessHandle(AccessHandle accessHandle) {


    }


    public AccessHandle getAccessHandle() {

        return null;
    }


    /**
     * Reads the field directly instead of calling getAccountSettings, so an account without
     * settings yields null rather than gaining empty settings. It also returns null when the
     * backend name has no settings. It throws when the backend is set to use the account login
     * instead of its own login and password.
     */
    public Credential getBackendCredential(String backendName) {
        PasswordCredential res = null;
        if (accountSettings != null) {
            AccountBackendSettings settings =
                accountSettings.getBackendSettings(backendName);
            if (settings != null) {
                if (!settings.isAccountLogin()) {
                    res = DataFactory.
                          createPasswordCredential(
                              settings.getBackendLoginName(),
                              settings.getBackendLoginPassword());
                }
                else {
                    throw new UnsupportedOperationException (
                        "Using user account login is not supported in this tool.");
                }
            }
        }
        return res;
    }


    public int getProviderId(){

        return 0;
    }

}
