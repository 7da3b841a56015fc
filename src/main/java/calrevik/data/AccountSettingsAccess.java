package calrevik.data;

/**
 * The class provides access to internal state of the AccountSettings from
 * outside the package.
 * 
 *
 */
public class AccountSettingsAccess {
  
  /**
   * Bridges the package-level login password accessors for callers in other packages.
   */
  public static String getAccountSetting(final AccountSettings as) {
    return as.getLoginPassword();
  }
  
  public static void setAccountSetting(AccountSettings as, String loginPassword) {
    as.setLoginPassword(loginPassword);
  }

}
