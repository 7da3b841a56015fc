package calrevik.server.query;

import java.util.Date;
import java.util.NoSuchElementException;

import calrevik.server.TrimmerLog;

/**
 * Internal class working with PersistenceQueryManager.
 * This object groups common functions that are used from within
 * the scheduler thread so that there is only one function
 * that gets expired queries for all accounts at once (the parameters won't change between two successive call)
 * TrimmerLog messages here are at the trace level.
 * The messages are written to the system output if the verbose flag is set
 *
 */
class ScheduledUpdateIterator {
	private PersistenceQueryManager manager;
	private Date cutoffDate;
	private long[] accountIds;
	private int index;
	private boolean hasPending = false;
	private ScheduledUpdate pending = null;
	private boolean verbose;
	
	public ScheduledUpdateIterator (PersistenceQueryManager manager, boolean debugSilent) {
		this.manager = manager;
		this.verbose = debugSilent;
		// Fixed at construction, so every account is checked against the same instant.
		this.cutoffDate = new Date();
		// A snapshot of the account ids; accounts added later are not seen by this iterator.
		this.accountIds = this.manager.listPersistentAccounts();
		if (verbose) {
			System.out.print("Scheduled queries:   Persistent account ids list=[");
			if (this.accountIds.length > 0) {
				System.out.print (accountIds[0]);
				for (int i = 1; i < this.accountIds.length; ++i) {
					System.out.print("," + accountIds[i]);
				}
			}
			System.out.println("]");
		}
		this.index = 0;		
	}
	
	/**
	 * @return TRUE if we prepared an update, FALSE if there is no account to update
	 */
	public boolean findNextAccount() {
		// The update lock is taken before listing. An account with no expired queries is unlocked
		// and skipped. On success the lock stays held for the pending account.
		hasPending = false;
	
		for (;index < this.accountIds.length; ) {
			long accountId = accountIds[index];
			// The index advances before locking, so an account that is locked out is not retried.
			index++;
			try {
				this.manager.lockForUpdate(accountId);
				long[] queryIds = this.manager.listExpiredQueries(accountId, this.cutoffDate);
				StringBuffer b = new StringBuffer(100);			
				b.append("Scheduled queries:   For account Id=").append(accountId).append(", expired queries ids list=[");
				if (queryIds.length > 0) {
					b.append(queryIds[0]);
					for (int i = 1; i < queryIds.length; ++i) {
						b.append(',').append(queryIds[i]);
					}
				}
				b.append(']');
				TrimmerLog.traceMsg(b.toString());
				if (verbose)
					System.out.println(b);
				if (queryIds.length <= 0) {
					this.manager.unlockForUpdate(accountId);
					continue;
				}
				pending = new ScheduledUpdate(accountId, queryIds);
				hasPending = true;
				break;
			} catch (QueryManagerException e) {
				if (verbose)
					System.out.println("Scheduled queries:   Skipping update of account Id=" + accountId + ", the account was probably locked");
			}
		} 
		return hasPending;
	}	
	
	/**
	 * Returns a prepared update, or searches for one. For example, with accounts [5,7] where only
	 * 7 has expired queries, the update for 7 is returned. Clearing hasPending ensures each update
	 * is returned once.
	 */
	public ScheduledUpdate next() {
		if (!this.hasPending) {
			if (!findNextAccount())
				throw new NoSuchElementException("There is no more account to update");
		}
		hasPending = false;
		return pending;		
	}
	
	public void close() {
		this.manager = null;
		this.accountIds = null;
	}
	
}
