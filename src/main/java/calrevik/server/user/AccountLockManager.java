/*
 * Keeps at most one lock per account id in a UserDataStore, stored as Java-serialized AccountLock
 * bytes. Each operation loads the stored bytes first and deserializes them when present. putLock
 * either refuses an existing lock or replaces it and starts a LockInvalidationTask thread to tell
 * the old lock. releaseLock deletes only a matching lock, while removeLock deletes whatever is
 * stored. Read failures in getLock are logged and reported as no lock.
 */
package calrevik.server.user;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import calrevik.server.TrimmerLog;
import calrevik.server.control.AccountLock;
import calrevik.server.control.AccountLockedException;
import calrevik.storeapi.Account;

public class AccountLockManager {
    
    /**
     * Holds the serialized locks; a null from loadAccountLock means the account has no lock.
     */
    private UserDataStore lockStore;

    public AccountLockManager(UserDataStore lockStore) {

        this.lockStore = lockStore;
    }

    public boolean isLocked(Account account) throws AccountException {

        // getLock also returns null when stored bytes cannot be deserialized, so an unreadable
        // lock counts as unlocked here.
        return getLock(account.getId()) != null;
    }
    
    /**
     * Returns the current lock's usage descriptions, or null when there is no lock. On any failure
     * reading them, the stored lock is treated as outdated, removed, and null is returned.
     */
    public String[] getLockUsageDescriptions(Account account, boolean useCache) throws AccountException {
        
        try {
            
            AccountLock lock = getLock(account.getId());
            if (lock == null)
                return null;
            
            return lock.getUsageDescriptions();
        }
        catch (RemoteException remEx) {
            
            // A RemoteException only triggers removal and is not logged; other exceptions are
            // dumped before removal.
            try { removeLock(account.getId()); }
            catch (AccountException accEx) {
                
                TrimmerLog.errorMsg("Unable to clear outdated lock for account:" + account);
                TrimmerLog.dumpException(accEx);
            }
        }
        catch (Exception ex) {
            
            TrimmerLog.dumpException(ex);
            
            try { removeLock(account.getId()); }
            catch (AccountException accEx) {
                
                TrimmerLog.errorMsg("Unable to clear outdated lock for account:" + account);
                TrimmerLog.dumpException(accEx);
            }            
        }
        
        // Reached only after one of the failure paths above.
        return null;
    }

    /**
     * @param steal if an old lock still exists and this is true, the old lock
     * is asked to invalidate itself and is replaced; otherwise an
     * AccountLockedException is thrown.
     */
    public void putLock(long id, AccountLock lock, boolean steal)
            throws AccountLockedException, AccountException {

        // Load first so an existing lock can be refused or replaced before the new one is written.
        byte[] storedLock = lockStore.loadAccountLock(id);
        
        if (storedLock != null) { // An existing lock exists

            try {
            
                // When stealing, the old lock is told to invalidate on a separate thread, so
                // putLock does not wait for it. The new lock is saved straight after, without
                // waiting for that call to finish.
                AccountLock existingLock = deserializeLock(storedLock);

                // Without steal, the exception carries the existing lock and nothing is saved.
                if (!steal)
                    throw new AccountLockedException(existingLock);

                //We run a notifier in a separate thread
                new Thread(new LockInvalidationTask(existingLock), "LockNotifier").start();
            }
            catch (IOException ex) {

                TrimmerLog.dumpException(ex);
                // Unreadable stored bytes abort the call, so the new lock is not saved.
                throw new AccountException("Unable to deserialize currently stored lock. Caught:" + ex, ex);
            }
        }
        
        // Saving overwrites any entry for this id.
        try { lockStore.saveAccountLock(id, serializeLock(lock)); }
        catch (IOException ex) {

            TrimmerLog.dumpException(ex);
            throw new AccountException("Unable to serialize requested lock to save. Caught:" + ex, ex);
        }
    }

    /**
     * Returns null both when nothing is stored and when deserialization fails; that failure is
     * logged, not thrown.
     */
    public AccountLock getLock(long id) throws AccountException {

        AccountLock existingLock = null;
        byte[] storedLock = lockStore.loadAccountLock(id);
        
        if (storedLock != null) {
            
            try { existingLock = deserializeLock(storedLock); }
            catch (IOException ex) {

                TrimmerLog.errorMsg("Unable to deserialize currently stored lock. Caught:" + ex);
                TrimmerLog.dumpException(ex);
            }
        }
        
        return existingLock;
    }
    
    /**
     * Removes the stored lock if it equals the given one. Throws an
     * AccountLockedException if a different lock is stored.
     */
    public void releaseLock(long id, AccountLock lock) throws AccountLockedException {
            
        // AccountExceptions from the store or from deserialization are caught below and only
        // logged, so callers only ever see AccountLockedException.
        try {
            
            byte[] storedLock = lockStore.loadAccountLock(id);
            
            if (storedLock != null) {
                
                AccountLock existingLock;
                
                try { existingLock = deserializeLock(storedLock); }
                catch (IOException ex) {

                    TrimmerLog.dumpException(ex);
                    throw new AccountException("Unable to serialize requested lock to save. Caught:" + ex, ex);
                }

                // Matching uses AccountLock.equals. A different stored lock raises an exception
                // carrying it and leaves the store untouched; with no stored lock, nothing
                // happens.
                if (existingLock == null || !existingLock.equals(lock))
                    throw new AccountLockedException(existingLock);
                else
                    lockStore.deleteAccountLock(id);
            }
        }
        catch (AccountException ex) {
          
            TrimmerLog.errorMsg("Unable to clear account lock in centralized repository. Caught:" + ex);
            TrimmerLog.dumpException(ex);
        }
    }
    
    /**
     * Removes any stored lock for the given id.
     */
    public void removeLock(long id) throws AccountException {

        // Deletes only when something is stored and, unlike releaseLock, does not compare locks.
        if (lockStore.loadAccountLock(id) != null)
            lockStore.deleteAccountLock(id);
    }
    
    /**
     * ClassNotFoundException is turned into IOException, so callers handle a single failure type.
     */
    private AccountLock deserializeLock(byte[] storedLock) throws IOException {
            
        try {
            
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(storedLock));
            return (AccountLock)ois.readObject();

        } catch (ClassNotFoundException ex) {

            TrimmerLog.dumpException(ex);
            throw new IOException("Error deserializing lock. Caught:" + ex);
        }
    }
    
    private byte[] serializeLock(AccountLock lock) throws IOException {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(lock);
        oos.flush();
        // The bytes are taken after flush so that buffered object data is included.
        byte[] serializedLock = baos.toByteArray();
        oos.close();
        
        return serializedLock;
    }
}
