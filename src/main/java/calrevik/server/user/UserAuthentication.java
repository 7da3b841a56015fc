package calrevik.server.user;

import calrevik.securityapi.AuthenticationProvider;

/**
 * This is the interface to implement for classes that provide 
 * authentication services in the System.
 * <p/>
 * Implementations of <code>createSession</code> record the login names of the sessions
 * so that they can be found by <code>findLoginName</code> and <code>logout</code>.
 */
public interface UserAuthentication 
extends AuthenticationProvider
{
  
  /**
   * Find the login name for a given cookie.
   * @param cookie
   * @return login (account name) or <code>null</code> if cookie is not found.
   */
  public String findLoginName(String cookie) throws AccountException;
  
  /**
   * Opens a session: add account name associated to cookie in the active list.
   * @param cid the client Id
   * @param login
   * @param password
   */
  public String createSession(long cid, String login, String password)
  throws AccountException;
  

  /**
   * Closes the session of the given cookie. Sessions are found through the login names recorded by
   * createSession, so the cookie must come from a session opened that way. Failures are reported
   * as AccountException.
   */
  public void logout(String cookie) throws AccountException;
  
  /**
   * @return <code>true</code> when user is not allowed to modify password.
   */
  public boolean isReadOnly();
  
  /**
   * Change the password of an account.
   * @param login The current login name.
   * @param curPassword The current password.
   * @param newPassword The new password.
   * @throws AccountException if failure, e.g. account does not exist.
   */
  public void setPassword(String login, String curPassword, String newPassword)
  throws AccountException;
  
  /**
   * Serialize active account names.
   * This operation is system wide (i.e. for all managed accounts)
   * @throws AccountException if failure to serialize or to access storage.
   */
  public void save()
  throws AccountException;
  
  /**
   * Force reload of context data in this session.
   * @throws AccountException if unable to reload.
   */
  public void reload() throws AccountException;
  
} //end of UserAuthentication
