package calrevik.server.control;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote lock held on an account while it is in use. Each use of the account
 * is described by a usage type and a textual description; the lock also
 * reports the host it lives on.
 */
public interface AccountLock extends Remote {

	/**
	 * The values of the two usage type constants are reported by getUsageTypes.
	 */
	public static final int USAGE_TYPE_ONE = 1;
	public static final int USAGE_TYPE_TWO = 2;

	/**
	 * Resolved on the side that holds the lock, so it names that host rather than the caller's.
	 */
	InetAddress getUsageHost() throws RemoteException;

	int[] getUsageTypes() throws RemoteException;

	/**
	 * Built from the same usages as getUsageTypes, one description per type.
	 */
	String[] getUsageDescriptions() throws RemoteException;

	String[] getServerEntryUrls() throws RemoteException;

	/**
	 * Releases the lock held on the account.
	 *
	 * @throws RemoteException on a communication error
	 */
	void invalidate() throws RemoteException;
}
