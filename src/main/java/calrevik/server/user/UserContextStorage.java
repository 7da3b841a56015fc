package calrevik.server.user;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import calrevik.client.QueryControl;
import calrevik.client.QueryControlImpl;
import calrevik.data.DataException;
import calrevik.data.QueryImpl;
import calrevik.data.QueryInfoImpl;
import calrevik.server.TrimmerLog;
import calrevik.storeapi.ContextStorage;

/**
 * <p/>
 * Manage storage methods of serialized queries.
 */
class UserContextStorage implements ContextStorage {
  
  /**
   * Every storage operation goes to this store; this class only converts between stored bytes and
   * query objects.
   */
  private UserDataStore backend;
  
  public UserContextStorage(UserDataStore uds) {
    backend = uds;
  }

  /**
   * Get a list of the query Ids that are associated with an account
   * @param id the account Id
   * @return the query Ids, empty for a negative account Id
   * @throws AccountException
   */
  public long[] listAccountQueryIds(long id) throws AccountException {
    // Negative account Ids return an empty array without touching the backend.
    if (id < 0) return new long[0];
    return backend.listQueryIds(id);
  }
  
  /**
   * Get a list of the queries associated with an account Id
   * @param id the account Id
   * @return A Map where keys are Long query uid and values are QueryInfo
   * @throws AccountException
   */
  public HashMap listAccountQueryInfo(long id) throws AccountException {
    if (id < 0) return new HashMap(0);
    
    // Get the map of stored serialized data...
    HashMap queryInfos = backend.listQueryInfos(id);
    
    // The scheduled status of queries is not kept in storage, so it is computed here
    // from the list of expired queries in this account.
    GregorianCalendar maxLimit = new GregorianCalendar();
    // Limit date is one year from now
    maxLimit.add(GregorianCalendar.MONTH, 12);
    // Only queries due within the next twelve months are marked scheduled; later ones are reported
    // unscheduled.
    long[] allExpiredQueries = listIdsOfExpiredQueries(id, maxLimit.getTime());
    
    // Deserialize the query info & update the status
    for (Object o: queryInfos.keySet()) {
      try {
        QueryInfoImpl oq = deserializeQueryInfo((byte[])queryInfos.get(o));
        markExpired(oq,allExpiredQueries, ((Long)o).longValue());
        queryInfos.put(o, oq) ;
      } catch (IOException e) {
        // One undecodable entry fails the whole listing, and the map is then left partly
        // deserialized.
        throw new AccountException("unable to deserialize QueryInfo for key="+o+" account=" + id + " error="+e,e);
      }
    }
    // queryInfos HashMap now contains deserialized and updated QueryInfo objects
    return queryInfos;
  }  
  
  
  public QueryControl loadQuery(long id) throws AccountException {
    // Ids with a negative client part are never persistent, so they are rejected before any
    // storage read. saveQuery and deleteQuery skip them silently instead.
    if (QueryImpl.extractClientUid(id) < 0) 
      throw new AccountException("Unable to restore requested query which does not correspond to a valid persistent query. Query Id:"+id);
    byte[] rawBytes = backend.loadQueryBytes(id);
    
    QueryControl qc;
    try {
      qc = deserializeQuery(rawBytes);
      clearOutExpiredResults(qc);
      // The Id stored inside the bytes must match the requested one; a mismatch means the row
      // holds another query.
      if (qc.getQuery().getUid() != id) {
        TrimmerLog.errorMsg("Corrupted storage: obtained a query which does not correspond to the requested Id. Requested:"+id + " obtained query with Id:"+qc.getQuery().getUid());
        throw new AccountException("Corrupted storage: query Id mismatches");
      }
    } catch (Exception ioe) {
      TrimmerLog.dumpException(ioe);
      throw new AccountException("Unable to deserialize query Id:"+id+" from storage.",ioe);
    }
    return qc;
  }
  

  /**
   * Delete query results if last query date is too far in the past
   * @param qc
   */
  private void clearOutExpiredResults(QueryControl qc) {
    long secs;
    int limit;
    Date lqd;
    
    // Read on every call, in seconds. With 86400, results of a query last run more than a day ago
    // are cleared. Unset, zero or negative clears nothing; a non-numeric value is logged and
    // clears nothing.
    String limitStr = System.getProperty("calrevik.user.clearOutQueriesPeriod");
    try {
      if (limitStr != null) {
        limit = Integer.parseInt(limitStr.trim());
        if (limit > 0) {
          lqd = qc.getLastQueryDate();
          if (lqd != null) {
            // A last query date in the future gives a negative value and never clears.
            secs = (System.currentTimeMillis() - lqd.getTime())/1000;
            if (secs > limit) {
              qc.clearResults();
            }
          }
        }
      }
    } catch (NumberFormatException nfe) {
      TrimmerLog.errorMsg("The calrevik.user.clearOutQueriesPeriod is not well formated.");
    }
  }

  /**
   * Add or update a persistent context (save in storage)
   * @param qc
   */
  public void saveQuery(QueryControl qc)
  throws AccountException{
    long qId = qc.getQuery().getUid();
    QueryInfoImpl qi = new QueryInfoImpl(qc);
    
    // The info object is built before this check, but nothing is written for a non-persistent
    // query.
    if (QueryImpl.extractClientUid(qId) < 0) return; // Not a persistent query
    
    try {
      // qc must be a QueryControlImpl; any other implementation fails with ClassCastException, not
      // AccountException.
      backend.saveQueryData(qId, serializeQuery((QueryControlImpl) qc), serializeQueryInfo(qi));

    } catch (IOException ioe) {
      TrimmerLog.errorMsg("UserManager.saveQuery caught unexpected exception:" + ioe);
      TrimmerLog.dumpException(ioe);
      throw new AccountException("Impossible to serialize requested query to save. Caught:"+ioe,ioe);
    }
  }
  
  /**
   * Remove a persistent context from the current user repository
   * @param id
   */
  public void deleteQuery(long id) throws AccountException{
    if (QueryImpl.extractClientUid(id) < 0) return;// Not a persistent query
    backend.deleteQuery(id);
  }
  
  /**
   * @return array of the persistent (non shared) account Ids
   */
  public long[] listPersistentAccountIds() throws AccountException{
    return backend.listAccountIds(false);
  }  
  
  /**
   * Set the next update datetime in the repository.
   * @param qc
   * @param nextDate
   * @throws AccountException
   */
  public void setNextUpdateDate(QueryControl qc, Date nextDate) throws AccountException{
    backend.setNextUpdateDate(qc.getQuery().getUid(), nextDate);
  }
  
  /**
   * Clears the next update datetime in the repository.
   * @param qc
   * @throws AccountException
   */
  public void clearNextUpdateDate(QueryControl qc) throws AccountException{
    // Clearing is stored as the epoch date, not as null.
    backend.setNextUpdateDate(qc.getQuery().getUid(), new Date(0));
  }

  /**
   * List the Ids of the queries that are scheduled to be updated for a particular account
   * @param accountId
   * @param limitDate
   * @return array of query ids
   */
  public long[] listIdsOfExpiredQueries(long accountId, Date limitDate)
  throws AccountException {
    return backend.listExpiredQueryIds(accountId, limitDate);
  }  
  
 
  // Set the isScheduled attribute: a query is scheduled only when its Id
  // is found in the list of expired queries
  private void markExpired(QueryInfoImpl oq, long[] allExpiredQueries, long thisQuery) {
    // A null or empty list means no query of the account is scheduled.
    if (allExpiredQueries == null || allExpiredQueries.length == 0) {
      oq.setScheduled(false);
      return;
    }
    boolean foundID = false;
    int j = 0;
    // Linear scan that stops at the first match.
    while (!foundID && j < allExpiredQueries.length) {
      foundID = (allExpiredQueries[j] == thisQuery);
      j++;
    }
    oq.setScheduled(foundID);
  }  
  
  static public byte[] serializeQuery(QueryControlImpl qc) throws IOException {
    ByteArrayOutputStream baos;
    DataOutputStream dos;
    // 50000 is only the initial capacity; the buffer grows for larger queries.
    baos = new ByteArrayOutputStream(50000);
    dos = new DataOutputStream(baos);
    qc.writeObject(dos);
    dos.flush();
    byte[] buf = baos.toByteArray();
    return buf;

  }
  
  static public QueryControl deserializeQuery(byte[] buf) throws DataException {
    QueryControl qc;
    ByteArrayInputStream bais;
    DataInputStream dis;
    
    bais = new ByteArrayInputStream(buf);
    dis = new DataInputStream(bais);
    qc = new QueryControlImpl(dis);
    return qc;
  }
  
  static public byte[] serializeQueryInfo(QueryInfoImpl qi) throws IOException {
    ByteArrayOutputStream baos;
    DataOutputStream dos;
    baos = new ByteArrayOutputStream(50000);
    dos = new DataOutputStream(baos);
    qi.writeData(dos);
    dos.flush();
    byte[] buf = baos.toByteArray();
    return buf;

  }
  
  static public QueryInfoImpl deserializeQueryInfo(byte[] buf) throws IOException {
    QueryInfoImpl qc;
    ByteArrayInputStream bais;
    DataInputStream dis;
    
    bais = new ByteArrayInputStream(buf);
    dis = new DataInputStream(bais);
    qc = new QueryInfoImpl(dis);
    // Every query info read here has stale results cleared under the same period rule as
    // clearOutExpiredResults.
    return clearOutExpiredInfoResults(qc);
  }  

  /**
   * Delete query results if last query date is too far in the past
   * @param qc
   */
  static private QueryInfoImpl clearOutExpiredInfoResults(QueryInfoImpl qc) {
    long secs;
    int limit;
    Date lqd;
    
    String limitStr = System.getProperty("calrevik.user.clearOutQueriesPeriod");
    try {
      if (limitStr != null) {
        limit = Integer.parseInt(limitStr.trim());
        if (limit > 0) {
          lqd = qc.getLastQueryDate();
          if (lqd != null) {
            secs = (System.currentTimeMillis() - lqd.getTime())/1000;
            if (secs > limit) {
              qc.clearResults();
            }
          }
        }
      }
    } catch (NumberFormatException nfe) {
      TrimmerLog.errorMsg("The calrevik.user.clearOutQueriesPeriod is not well formated.");
    }
    return qc;
  }
}
