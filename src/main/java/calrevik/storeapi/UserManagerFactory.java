package calrevik.storeapi;

import calrevik.server.user.AccountException;
import calrevik.server.user.UserManager;

/**
 * Simple class to handle the UserManager singleton.
 * The UserManager is constructed lazily on first use.
 */

public class UserManagerFactory {

	/**
	 * Null until first use, and null again after shutdown.
	 */
	private static UserManager ensureInitialized;
	
	public static synchronized AccessController getAccessControllerInstance()
		throws AccountException {
		ensureManager();
		return ensureInitialized.getAccessController();
	}
	
	public static synchronized ContextStorage getContextStorageInstance()
		throws AccountException {
		ensureManager();
		return ensureInitialized.getContextStorage();
	}
	
	//-------------------------------------
	// To be called during shutdown
	
	public static synchronized void shutdown() {
		// A getter called after shutdown builds a new UserManager.
		if( ensureInitialized != null ) {
			ensureInitialized.shutdown();
			ensureInitialized = null;
		}
	}
	
	//-------------------------------------
	// Instance creation
	
	private static synchronized void ensureManager()
		throws AccountException {
		// If the constructor throws, the field stays null and the next call tries again.
		if( ensureInitialized == null ) {
			ensureInitialized = new UserManager();
		}
	}
}
