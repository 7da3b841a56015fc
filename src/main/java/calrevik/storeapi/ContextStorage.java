package calrevik.storeapi;

import java.util.Date;
import java.util.HashMap;

import calrevik.client.QueryControl;
import calrevik.server.user.AccountException;

/**
 *
 * This interface defines the Persistent version of the QueryContext:
 * methods to manage account's queries context data.
 * Implementation might use a file system or a database or different scheme
 * to store persistent information about each account's queries.
 * All changes to the QueryContext must be saved immediatly.
 * All failures on save or delete operations should be handled by the client
 * by throwing error to the Client that should handle proper retry behavior.
 * All methods against the persistent save of queries should be considered
 * private to this package (not opened to the remote client).
 *
 */

public interface ContextStorage  {

    //-------------------------------------
    // Operations for getting Queries Info

	abstract long[] listAccountQueryIds(long acctId) throws AccountException; // ids of all queries of this account's context

	/**
	 * Raw HashMap: key and value types are not declared, so callers must cast what they read.
	 */
	abstract HashMap listAccountQueryInfo(long acctId) 
		throws AccountException;
	   // basic info details about the queries of the context

    //-------------------------------------
    // Basic QueryControl-level operations

	// Restore the Query from persistent store into a QueryControl object
	// and return it.
	abstract QueryControl loadQuery(long queryId) throws AccountException;

	// Put user's request Calrevik QC queries to persistent storage
	abstract void saveQuery (QueryControl qc) throws AccountException;
		// may throw here (client should control context-wide data save failures)

	// delete a query
	abstract void deleteQuery (long queryId) throws AccountException;

    //-------------------------------------
    // Multiple Query support operation
    
    abstract long[] listPersistentAccountIds() throws AccountException;
    
    /**
     * Takes the QueryControl itself. listIdsOfExpiredQueries answers with query ids scoped to one
     * account and a date.
     */
    abstract void setNextUpdateDate (QueryControl qc, Date date) 
    	throws AccountException;
    
    /**
     * Counterpart of setNextUpdateDate for the same QueryControl.
     */
    abstract void clearNextUpdateDate (QueryControl qc)
    	throws AccountException;
    
    /**
     * Returns query ids in the form loadQuery and deleteQuery accept. Callers should expect any
     * number of them, including none.
     */
    abstract long[] listIdsOfExpiredQueries (long acctId, Date date) 
    	throws AccountException;
}
