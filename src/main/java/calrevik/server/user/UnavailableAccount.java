/*
 * Stands in for an account that could not be obtained. It keeps the cause and, when given, the
 * account Id, and reports itself as not valid. Its other getters return null, false or 0, and its
 * setters do nothing.
 */
package calrevik.server.user;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;
import calrevik.storeapi.Account;
import calrevik.storeapi.StoreException;

/**
 * Placeholder account standing for an account that could not be obtained;
 * it keeps the optional account Id and the exception that caused it.
 */
class UnavailableAccount implements Account {


  private Exception exception;

  private long accountId;
  /**
   * Tells whether accountId was set, so that toString can print "unknown" instead of the default
   * 0.
   */
  private boolean hasId;


  protected UnavailableAccount(Exception e) {
    exception = e;
    hasId = false;
  }
  protected UnavailableAccount(long id, Exception e) {
    exception = e;
    accountId = id;
    hasId = true;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer("Id:");
    if (hasId)
      sb.append(accountId);
    else
      sb.append("unknown");
    sb.append(" exception:");
    sb.append(exception);
    return sb.toString();
  }

  public boolean equals(Object o) {
    // Returns false even for this same object, so a placeholder never matches any account, itself
    // included.
    return false;
  }

  public int hashCode() {
    return super.hashCode();
  }

  public String toLocalizedString() { return toString(); }

  public String getName() {
    return null;
  }

  public AccountSettings getAccountSettings() {
    return null;
  }

  public void setAccountSettings(AccountSettings settings) {
  }

  public long getId() {
    // Returns 0 when built without an Id, because accountId keeps its default.
    return accountId;
  }

  public boolean isPWReadOnly() {
    return false;
  }

  public boolean isShared() {
    // Shared only for a negative Id; a placeholder built without an Id has 0, so it is not shared.
    return accountId < 0;
  }

  public int getMaxQueriesInContext() {
    return 0;
  }
  
  public boolean isValidAccount() {
    return false;
  }

  public String getAuthCookie() {
    return null;
  }

  public void setAccessHandle(AccessHandle ah) { }
  
  public AccessHandle getAccessHandle() { return null; }

  public Credential getBackendCredential(String s) throws StoreException {
	return null;
  }

  public int getProviderId() {
    return 0;
  }
}
