package calrevik.server;

import calrevik.data.BackendSettings;
import calrevik.data.BackendSettingsMap;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.DomainConfig;
import calrevik.data.Query;
import calrevik.storeapi.Account;

/**
 * Groups all static data associated to a specific query.
 *
 */
public class QueryContext {

  private Query query;

  private BackendSettingsMap backendSettings;
  
  private Account account;

  public QueryContext(Query query, Account account){
    this(query, null, account);
  }
  
  public QueryContext(Query query, BackendSettingsMap customSettings, Account account){
    this.query = query;
    this.backendSettings = customSettings;
    this.account = account;
  }

  public QueryContext(int qt, String name, String siteName, Account account) throws DataException{
    this(DataFactory.createQuery(qt, name, DomainConfig.getConfig(0L).getDomain(siteName)), null, account);
  }

  public Query getQuery(){
    return this.query;
  }

  public BackendSettings getBackendSettings(String encoding) {
    // With no custom settings, every encoding yields null.
    if (backendSettings == null) {
      return null;
    }
    return backendSettings.getBackendSettings(encoding); 
  }

  public Account getAccount(){
    return this.account;
  }

  /**
   * Forwards the query uid.
   */
  public long getUid(){
    return query.getUid();
  }

  /**
   * Returns a string representation of the content of this object.
   */
  public String toString(){
    // Needs a non-null account and query.
    return "Query/" + getUid() + " from account:" + account.getId() + ", name:" + getQuery().getName() + ", definition:" + getQuery();
  }

  /**
   * Returns the hashcode taken from the underlying query uid.
   */
  public int hashCode(){
    int result = 0;
    Query qd = getQuery();
    if(qd != null){
      // The cast keeps only the low 32 bits of the uid: uid 4294967297 hashes to 1. A null query
      // hashes to 0.
      result = (int) qd.getUid();
    }
    return result;
  }

  /**
   * Tells if an object is equal to this one.
   * Note: two query contexts are equal when their accounts and queries are equal.
   */
  public boolean equals(Object obj) {

    if(this == obj){
      return true;
    }
    if(!(obj instanceof QueryContext)){
      return false;
    }
    QueryContext qc = (QueryContext) obj;

    // Account and query must be non-null here. hashCode uses only the query uid, so contexts equal
    // here need queries whose uids match for hashed collections to find them.
    if (!(getAccount().equals(qc.getAccount()))){
      return false;
    }
    if (! (getQuery().equals(qc.getQuery()))){
      return false;
    }
    return true;
  }

}
