/*
 * Runnable that asks a replaced AccountLock to invalidate itself, logging any exception instead of
 * throwing it. AccountLockManager.putLock starts it on its own thread when stealing a lock.
 */
package calrevik.server.user;

import calrevik.server.TrimmerLog;
import calrevik.server.control.AccountLock;

class LockInvalidationTask implements Runnable {
    
    private AccountLock lock = null;

    public LockInvalidationTask(AccountLock lock) {

        this.lock = lock;
    }

    public void run() {

        try { lock.invalidate(); }
        catch (Exception ex) {

            TrimmerLog.errorMsg("error while notifying remote server of account lock invalidation. Caught:" + ex);
            TrimmerLog.dumpException(ex);
        }
    }
}
