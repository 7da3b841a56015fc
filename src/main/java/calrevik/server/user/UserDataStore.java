package calrevik.server.user;

import java.util.Date;
import java.util.HashMap;

/**
 * This class interfaces the various stores supporting the User service.
 * It provides methods to store data for user Account, user context, managed queries and user settings.
 */
public interface UserDataStore {
  
  /**
   * Opens a unit of work ended by commitTransaction. UserContextStorage never calls either, so its
   * single calls, such as saveQueryData which stores query and query info bytes together, run
   * outside any explicit transaction.
   */
  public void beginTransaction() throws AccountException;
  
  /**
   * Commits the work started by beginTransaction; failure is reported as AccountException.
   */
  public void commitTransaction() throws AccountException;
  
  /**
   * End current session.
   */
  public void close();
  
  /**
   * Save or update an account in storage.
   * @throws AccountException if failure
   * @param accountId The persistent account Id of this account.
   * @param isPWReadOnly <code>true</code> if password cannot be changed for this account.
   * @param providerId
   * @param name is a string which identifies the account.
   */
  public void saveAccount(long accountId, boolean isPWReadOnly, int providerId, String name) 
  throws AccountException;
  
  /**
   * Delete an account from storage.
   * All information related to queries in this account is deleted by this method.
   * @param accountId The Id of the account to delete.
   * @throws AccountException if failure, e.g. account does not exist.
   */
  public void deleteAccount(long accountId) throws AccountException;
  
  /**
   * List all account Ids available in this User Manager.
   * @param shared <code>true</code> if the required accounts are system-wide
   * @return all account Ids.
   * @throws AccountException if failure to access storage.
   */
  public long[] listAccountIds(boolean shared) throws AccountException;
  
  /**
   * @param accountId
   * @return the account maximum number of queries in context.
   * @throws AccountException
   */
  public int getMaxQueries(long accountId) throws AccountException;
  
  /**
   * @param id
   * @return the account name.
   * @throws AccountException
   */  
  public String getAccountName(long id) throws AccountException;
  
  /**
   * Find the Id of an account.
   * @param providerId 
   * @param userName 
   * @return accountId or -1
   */
  public long findAccountId(int providerId, String userName) throws AccountException;
  
  /**
   * 
   * @param accountId
   * @return an array of queryIds corresponding to the contexts of this account
   * @throws AccountException
   */
  public long[] listQueryIds(long accountId) throws AccountException;
  
  /**
   * @param accountId
   * @return A Map where keys are Long query uid and values are the serialized query info (byte[])
   * @throws AccountException
   */
  public HashMap listQueryInfos(long accountId) throws AccountException;
  
  /**
   * Get a query from storage
   * @throws AccountException when unable to load the query
   * @param queryId
   * @return byte[] representing the query
   */
  public byte[] loadQueryBytes(long queryId)
  throws AccountException;
  
  /**
   * Add or update a query in storage
   * @throws AccountException when unable to save the query
   * @param queryId
   * @param queryData a byte array representing the query data
   * @param queryInfoData a byte array representing the query info data
   */
  public void saveQueryData(long queryId, byte[] queryData, byte[] queryInfoData) 
  throws AccountException;
  
  /**
   * Deletes a query from storage
   * @param queryId
   * @throws AccountException
   */
  public void deleteQuery (long queryId) 
  throws AccountException;

  /**
   * Get the account settings from storage
   * @throws AccountException when unable to load the account settings
   * @param accountId
   * @return byte[] representing the account settings
   */
  public byte[] loadAccountSettings(long accountId)
  throws AccountException;
  
  /**
   * Add or update the account settings entry in storage
   * @throws AccountException when unable to save the account settings
   * @param accountId
   * @param settings a byte array representing the account settings data
   */
  public void saveAccountSettings(long accountId, byte[] settings) 
  throws AccountException;  
  
  /**
   * @param accountId
   * @return the persisted account lock (in bytes)
   * or <code>null</code> when none exists.
   */
  public byte[] loadAccountLock(long accountId) throws AccountException;
  
  /**
   * Store requested lock
   * @param accountId
   * @param lock the lock data
   */
  public void saveAccountLock(long accountId, byte[] lock) 
  throws AccountException;
  
  /**
   * Delete persisted account lock.
   * @param accountId
   */
  public void deleteAccountLock(long accountId) 
  throws AccountException;
  
  
  /**
   * Set the next update datetime of an existing query
   * @param queryId
   * @param nextDate
   * @throws AccountException
   */
  public void setNextUpdateDate(long queryId, Date nextDate) throws AccountException;
  
  /**
   * List the Ids of the queries that are scheduled to be updated for a particular account
   * @param accountId
   * @param limitDate
   * @return array of query ids
   */
  public long[] listExpiredQueryIds(long accountId, Date limitDate)
  throws AccountException;  
  

  /**
   * Get the last available account Id in storage
   * (or 0 if none were created)
   * @return account Id (as a long)
   */
  public long getLastAccountId() throws AccountException;


  /**
   * Get the last available query Id in storage
   * (or 0 if none were created)
   * @return query Id (as a long)
   */
  public long getLastQueryId() throws AccountException;
  

  /**
   * Get the next Account Id
   */
  public long getNextAccountId() throws AccountException;
  
  
  /**
   * Get the next Query Id
   */  
  public long getNextQueryId() throws AccountException;
}
