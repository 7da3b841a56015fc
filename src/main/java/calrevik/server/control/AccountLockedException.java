/*
 * Signals that an account cannot be locked because a lock is already held, and carries that
 * existing lock for the caller.
 */
package calrevik.server.control;

/**
 * Thrown when an account is already locked.
 */
public class AccountLockedException extends Exception {

	private AccountLock lock;

	public AccountLockedException(AccountLock lock) {
		super("Unable to get exclusive use on the account: it's already locked. Account lock is:" + lock);

		this.lock = lock;
	}

	public AccountLock getLock() {
		return lock;
	}
}
