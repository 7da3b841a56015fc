package calrevik.server.control;

import calrevik.server.user.AccountException;

/**
 * Monitor the state of the active account to provide information for
 * actions, communication and user interfaces.
 *
 */
public interface AccountLockListener {

    /** Usage type (for custom locks), indicates communication */
    public static final int USAGE_COMMUNICATION = 1;

    /** Usage type (for action locks), indicates action management */
    public static final int USAGE_ACTION = 2;


    /**
     * Sets a lock on the account, or adds a usage to its current lock.
     * @param usage is {USAGE_COMMUNICATION, USAGE_ACTION}.
     * @param viaUI must be set to true if the lock is initiated from the interface
     *              and false when this is done through the API.
     * @throws AccountLockedException if the lock cannot be set.
     * @throws AccountException if the account cannot be accessed.
     */
    void setAccountLock(long accountId, int usage, String description, boolean viaUI) throws AccountLockedException, AccountException;

    /**
     * Removes a usage from the lock of the specified account.  The lock
     * is released when no usage is left.
     */
    void clearAccountLock(long accountId, int usage);

    /**
     * Tests if the account is available.
     */
    boolean isAccountAvailable(long accountId);

    /** Shut the server down. */
    void shutdown();
}
