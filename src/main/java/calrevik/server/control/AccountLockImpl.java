package calrevik.server.control;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Map;

import calrevik.server.TrimmerLog;

/**
 * Not exported when created: the first serialization exports it and sends the stub, so receivers
 * get a remote reference.
 */
public class AccountLockImpl implements Remote, AccountLock, Serializable {

	// empty arrays used as type hints for toArray
	private static final Integer[] EMPTY_INTEGERS = new Integer[] {};
	private static final String[] EMPTY_STRINGS = new String[] {};

	/** The monitor that created this lock; cleared by dispose */
	private ServerMonitor serverEntries;

	/** This id uniquely identifies the lock in the monitor that created it */
	private long lockId;

	/** Usage descriptions keyed by usage type; dispose clears the map */
	private  Map usages = new Hashtable(2);

	private Remote stub;

	/**
	 * Creates the lock with its first usage.
	 * 
	 * @param lockId is the id of the lock in the monitor
	 * @param usageType is the type of the first usage
	 * @param description is a free textual description of the first usage
	 * @param entries is the monitor that releases the lock
	 */
	public AccountLockImpl(long lockId, int usageType, String description, ServerMonitor entries) throws RemoteException {
		super();
		usages.put(new Integer(usageType), description);
		this.serverEntries = entries;
		this.lockId = lockId;
		invalidated = false;
	}

	////////////////////////////////////////////////////////////////
	// Java RMI interface
	////////////////////////////////////////////////////////////////
	public InetAddress getUsageHost() throws RemoteException {
		try {
			return InetAddress.getLocalHost();
		}
		catch (UnknownHostException uhEx) {
			TrimmerLog.dumpException(uhEx);
			throw new RemoteException("Impossible to detect accountLock IP address. Caught:"+uhEx);
		}
	}


	public int[] getUsageTypes() {
		// A zero-length typed array makes toArray return a new Integer[] sized to the map; with no
		// usages the result is empty.
		Integer[] types = (Integer[]) usages.keySet().toArray(EMPTY_INTEGERS);
		int value[] =  new int[types.length];
		for (int i=0; i<types.length;i++) {
			value[i] = types[i].intValue();
		}
		return value;
	}

	/**
	 * Keys and values iterate the same Hashtable, so this order matches getUsageTypes only if no
	 * usage is added or removed between the two calls.
	 */
	public String[] getUsageDescriptions() {
		return (String[]) usages.values().toArray(EMPTY_STRINGS);
	}

	public String[] getServerEntryUrls() {
		return serverEntries.getRmiUrls();
	}

	/**
	 * Marks the lock invalid and asks the monitor to release it.
	 * Failures are only logged.
	 */
	public void invalidate() {
		// Set before the monitor call, so isInvalidated is true even when releasing fails or the
		// lock was already disposed.
		invalidated = true;
		try {
			if (serverEntries != null) {
				serverEntries.releaseUsages(lockId);
			}
		}
		catch (Exception ex) {
			TrimmerLog.dumpException(ex);
		}
	}

	////////////////////////////////////////////////////////////////
	// Managing local usage
	////////////////////////////////////////////////////////////////

	private boolean invalidated;
	protected boolean isInvalidated() {
		return invalidated;
	}

	protected void addUsage(int usageType, String description, boolean dummy) {
		// A lock keeps one description per type: putting an existing type replaces its
		// description.
		String old = (String) usages.put(new Integer(usageType), description);
	}

	protected void removeUsage(int usageType) {
		String old = (String) usages.remove(new Integer(usageType));
	}

	protected boolean hasUsages() {
		return usages.size() > 0;
	}

	/**
	 * No getter or usage method may run after this, since usages and serverEntries are now null.
	 */
	protected void dispose() {
		usages.clear();
		usages = null;
		serverEntries = null;
		try {
			if (stub != null) {
				// Only an exported lock is unexported; force is false, so calls already running
				// are not cut off.
				UnicastRemoteObject.unexportObject(this, false);
				stub = null;
			}
		}
		catch (NoSuchObjectException nsoEx) {
			TrimmerLog.dumpException(nsoEx);
		}
	}

	////////////////////////////////////////////////////////////////
	// Forwarding equals and hashCode
	////////////////////////////////////////////////////////////////
	@Override
	public boolean equals(Object obj) {
		// Once exported, equality and hashing follow the stub, so the lock and its remote
		// reference match. The hash changes at export, so a lock should not be a hash key before
		// its first serialization.
		if (this.stub != null) {
			return this.stub.equals(obj);
		}
		return super.equals(obj);
	}


	@Override
	public int hashCode() {
		if (this.stub != null) {
			return this.stub.hashCode();
		}
		return super.hashCode();
	}

	////////////////////////////////////////////////////////////////
	// Java Serializable interface
	////////////////////////////////////////////////////////////////
	private Object writeReplace() throws ObjectStreamException {
		// Serialization never copies this object: it sends the stub, exporting on an anonymous
		// port (0) on first use.
		if (this.stub == null) {
			exportStub();
		}
		return this.stub;
	}

	private void exportStub() {
		try {
			this.stub = UnicastRemoteObject.exportObject(this, 0);
		}
		catch (RemoteException rEx) {
			// On failure the stub stays null and writeReplace sends null.
			TrimmerLog.dumpException(rEx);
		}
	}

}
