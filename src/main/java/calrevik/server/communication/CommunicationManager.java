/*
 * Keeps the server's table of client sessions and handles login, logout and per-account requests
 * coming through the RMI API. start must run before any login, because it creates the session
 * table, the surrogate thread group and the RMI API. setServices and setStorage supply the
 * collaborators that the request methods call. A login checks the license, resolves the account,
 * then openSession locks persistent accounts, checks the licensed user count and picks a session
 * id while holding this object's monitor. It then creates an RmiSurrogate and registers it.
 * endSession undoes the registration and counters, and stop closes every remaining connection.
 */
package calrevik.server.communication;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import calrevik.adapter.serverapi.embedded.EmbeddedException;
import calrevik.adapter.serverapi.embedded.EmbeddedObjectReceiver;
import calrevik.client.QueryControl;
import calrevik.data.AccountSettings;
import calrevik.data.BackendSettings;
import calrevik.data.Credential;
import calrevik.data.EmbeddedObjectReference;
import calrevik.rmiapi.ECIRmiProperties;
import calrevik.rmiapi.RmiConfigurationException;
import calrevik.server.TrimmerLog;
import calrevik.server.query.ClientListener;
import calrevik.server.query.QueryManager;
import calrevik.server.query.QueryManagerException;
import calrevik.server.query.QueryRestorer;
import calrevik.server.communication.rmi.RmiApiImpl;
import calrevik.server.communication.rmi.RmiSurrogate;
import calrevik.server.control.AccountLock;
import calrevik.server.control.AccountLockListener;
import calrevik.server.control.AccountLockedException;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;
import calrevik.server.user.AccountException;
import calrevik.server.user.LoginFailedException;
import calrevik.storeapi.AccessController;
import calrevik.storeapi.Account;
import calrevik.storeapi.ContextStorage;
import calrevik.util.PropsUtil;
import calrevik.util.ServerConfig;

public class CommunicationManager {


	//session id -> ClientConnection
	protected Hashtable sessions;

	/**
	 * Live session counts per account kind, raised in openSession and lowered in endSession or
	 * when a new session's lock fails; license checks use 1 + count.
	 */
	protected int sharedCount = 0;
	protected int persistentCount = 0;


  
	protected ThreadGroup surrogateGroup;
	
    protected ClientListener listener;
    protected QueryManager embeddedService;
    protected QueryRestorer queryService;
	protected ClientListener registry;
	protected AccountLockListener sessionManager;
	protected AccessController accessController;
	protected ContextStorage contextStorage;
	
	private RmiApiImpl rmiApi;
	
	
	/**
	 * Only the registry and lock listener are set here; the query services and storage come later
	 * through setServices and setStorage.
	 */
	public CommunicationManager(ClientListener clientListener, AccountLockListener sm){
		registry = clientListener;
		sessionManager = sm;
	}

	public void setServices(QueryManager embedded, ClientListener cl, QueryRestorer qr){
		embeddedService = embedded;
		listener = cl;
		queryService = qr;
	}
		
	public void setStorage(AccessController ac, ContextStorage cs){
		accessController = ac;
		contextStorage = cs;
	}
		
	
	public void start() throws CommunicationException{
		surrogateGroup = new ThreadGroup("Surrogates");
		surrogateGroup.setMaxPriority(Thread.NORM_PRIORITY);
		// Created before RmiApiImpl receives this manager, so sessions already exists when the RMI
		// API starts.
		sessions = new Hashtable();
		
		try{
			ECIRmiProperties.setProperties(System.getProperties());
			rmiApi = new RmiApiImpl(this);
		}catch(RmiConfigurationException rce){
			throw new CommunicationException("Can't configure RMI properly", rce);
		}catch(Exception e){
			TrimmerLog.dumpException(e);
			// A CommunicationException raised while starting is rethrown as is; any other
			// exception is wrapped. Configuration errors are caught earlier and are not logged.
			if (e instanceof CommunicationException){
				throw (CommunicationException)e;
			}
			throw new CommunicationException("Can't start RMI API", e);
		}
	}

	/**
	 * Leaves the map entry in place; only endSession removes it and adjusts the counters.
	 */
	public void closeSession(long sessionId){
		ClientConnection clientConnection = (ClientConnection)sessions.get(new Long(sessionId));
		if (clientConnection != null){
			clientConnection.disconnect();
			clientConnection.close();
		}
	}


	public boolean isAccountLocked(long AccountId){
		return false;
	}
	

	public String[] getRmiUrls(){
		String[] urls = new String[1];
		urls[0] = rmiApi.getBindingUrl();
		return urls;
	}

	
	/**
	 * Shutdown proceeds only if allowRemoteShutdown is true and the password equals the configured
	 * one; a null password is refused. An IllegalArgumentException during the check leaves ok
	 * false, so the call fails as an invalid password.
	 */
	public void shutdown(String password) throws CommunicationException{
		boolean ok = false;
		try{
			if (PropsUtil.isTrue(System.getProperty("calrevik.server.allowRemoteShutdown"))){
				if ((password != null) && password.equals(System.getProperty("calrevik.server.remoteShutdownPassword"))){
					ok = true;
				}
			}
		}catch(IllegalArgumentException iae){
		}
		if (ok){
			sessionManager.shutdown();
		}else{
			throw new CommunicationException("Invalid password");
		}
	}
	
	
	public void stop(){
		// The enumeration is taken before the RMI API is shut down; each registered connection is
		// then closed, and the thread group is destroyed with 300 ms pauses between attempts.
		Enumeration enumeration = sessions.elements();
		rmiApi.shutdown();
		rmiApi = null;
		while(enumeration.hasMoreElements()){
			((ClientConnection)enumeration.nextElement()).close();
		}
		sessions = null;
		registry = null;
		
		destroyGroup(surrogateGroup, 300);
		surrogateGroup = null;
	}



	/**
	 * forced becomes openSession's dirty flag, which decides whether an existing session for the
	 * same account is replaced.
	 */
	public ClientConnection login(int clientType, String clientName, Credential credential, boolean forced) throws HttpStatusException{
		checkLicense();
		return openSession(clientType, clientName, forced, lookUpAccount(credential));
	}


	public ClientConnection loginByName(int clientType, String clientName, String accountName, boolean forced) throws HttpStatusException{
		checkLicense();
		return openSession(clientType, clientName, forced, lookUpAccountByName(accountName));
	}



	public void removeClient(ClientConnection clientConnection){
		registry.connected(clientConnection);
		listener.connected(clientConnection);
		clientConnection.release();
	}

	
	
	public void openEmbeddedObject(EmbeddedObjectReference embeddedReference, BackendSettings backendSettings, EmbeddedObjectReceiver embeddedObjectAdapter,	Credential credential) throws HttpStatusException, CommunicationException{
		Account account = lookUpAccount(credential);
		try{
			embeddedService.openEmbedded(embeddedReference, backendSettings, embeddedObjectAdapter, account);
		}catch(EmbeddedException ee){
			// Only the message text is kept; the original exception is not attached as cause.
			throw new CommunicationException(ee.toString());
		}
	}



	/**
	* Removes the session; persistent accounts get their lock released
	*/
	public void endSession(long sessionId){
		// A second call with the same id finds nothing here, so counters and listeners are touched
		// once per session.
		ClientConnection cc = (ClientConnection)sessions.remove(new Long(sessionId));

		if (cc != null){
			// The sign of the id picks the counter: -2 lowers sharedCount, 17 lowers
			// persistentCount.
			if (sessionId < 0){
				sharedCount--;
			}else{
				persistentCount--;
			}
			
			registry.disconnected(sessionId);
			listener.disconnected(sessionId);
			///unlock all locks of the same surrogate on this account
			if (sessionId > 0){
				sessionManager.clearAccountLock(sessionId, 1);
			}
		}
	}
	

	/**
	* QueryManager has to release all context collected by the client of a given account
	*/
	public void releaseSession(long accountId){
		listener.migrateQueries(accountId);
	}
	
	
	
	public void updateAccountSettings(Account account, AccountSettings accountSettings) throws AccountException{
		if (account.isShared()){
			throw new AccountException("Only persistent accounts can modify their settings from remote clients");
		}
		accessController.saveAccountSettings(account, accountSettings);
	}
	



	/**
	 * Storage errors are logged and reported as an empty array, the same result as an account with
	 * no queries.
	 */
	public long[] listQueryIds(Account account){
	try{
			return contextStorage.listAccountQueryIds(account.getId());
		} catch (AccountException e) {
			TrimmerLog.dumpException(e);
		}
		return new long[0];
	}


	public HashMap listQueryInfo(Account account){
		try {
			return contextStorage.listAccountQueryInfo(account.getId());
		} catch (AccountException e) {
			TrimmerLog.dumpException(e);
		}
		return new HashMap();
	}
	



	/**
	* lookup for query and if not running in memory get it from storage
	*/
	public void fetchQuery(long queryId, ClientCallback client) throws AccountException, CommunicationException{
		// A query that cannot be restored by the query service is loaded from storage and
		// delivered as a one-element array.
		try{
			queryService.restoreQuery(queryId, client);
		}catch(QueryManagerException qme){
			QueryControl queryControl = contextStorage.loadQuery(queryId);
			client.deliverQueries(new QueryControl[]{queryControl});
		}
	}
	











	public void changePassword(Account account, String old, String nev) throws AccountException, HttpStatusException {
		if (account.isShared()){
			throw new AccountException("Only persistent accounts can modify their passwords from remote clients");
		}
		try{
			// The account name is passed unchanged, so only the password changes; a failed login
			// check becomes status 403.
			accessController.modifyAccountProps(account, account.getName(), old, nev);
		}catch(LoginFailedException le){
			throw new HttpStatusException(le.toString(), 403);
		}
	}
	

	
	
	
	/**
	 * Tries to destroy the group up to five times (t runs 1 to 5), sleeping after each refusal.
	 * ThreadGroup.destroy throws IllegalThreadStateException while threads remain. With sleep 300
	 * this waits at most 1500 ms, then returns silently even if the group still exists; interrupts
	 * are ignored.
	 */
	public static void destroyGroup(ThreadGroup group, int sleep){
		boolean destroyed = false;
		int t = 0;
		while(!destroyed && (t <= 4)){
			try{
				t++;
				Thread.yield();
				group.destroy();
				destroyed = true;
			}catch(IllegalThreadStateException itse){
				try{
					Thread.sleep(sleep);
				}catch(InterruptedException ie){
				}
			}
		}
		
	}
	


	private Account lookUpAccount(Credential credential) throws HttpStatusException{
		try{
			return accessController.lookUpLoginAccess(credential);
		}catch(LoginFailedException le){
			// Unlike the by-name lookup, this keeps the LoginFailedException as cause.
			throw new HttpStatusException(le.toString(), 403, le);
		}
	}


	private Account lookUpAccountByName(String accountName) throws HttpStatusException{
		try{
			return accessController.lookUpLoginAccess(accountName);
		}catch(LoginFailedException le){
			throw new HttpStatusException(le.toString(), 403);
		}
	}

    
	private void checkLicense() throws HttpStatusException{
		try {
			LicenseManager.checkResourcePermission("expirationDate", null);
		} catch (PermissionException pe) {
			// Printed to standard output as well as the log before failing with status 406.
			System.out.println("License problem:"+pe);
			TrimmerLog.dumpException(pe);
			throw new HttpStatusException(pe.toString(), 406);
		}
	}


    private ClientConnection openSession(int clientType, String clientName, boolean dirty, Account account) throws HttpStatusException{

		ClientConnection clientConnection;
		long sessionId;

		//outside multi server mode the lock is always used
		boolean useLock = dirty;
		// Outside multi-server mode useLock is always true; in multi-server mode it follows the
		// forced flag.
		if (!ServerConfig.isMultiServerMode()){
			useLock = true;
		}

	  	// First lock attempt, made before any session exists, so a locked persistent account fails
	  	// with 500 without touching the table or counters.
	  	if (useLock && !account.isShared()){
	  		///lock the given account
		  	try{
				sessionManager.setAccountLock(account.getId(), AccountLockListener.USAGE_COMMUNICATION, clientName, useLock);
			}catch(AccountLockedException ale){
				throw new HttpStatusException(ale.toString(), 500);
			}catch(AccountException ae){
				TrimmerLog.dumpException(ae);
				throw new HttpStatusException(ae.toString(), 500);
			}
		}

		// Checks the count the new session would reach: with 3 shared sessions open, "4" is
		// checked against loggedSharedUsers.
		try {
			if (account.isShared()) {
				LicenseManager.checkResourcePermission("loggedSharedUsers",
						Integer.toString(1 + sharedCount));
			} else {
				LicenseManager.checkResourcePermission("loggedPersistentUsers",
						Integer.toString(1 + persistentCount));

			}
		} catch (PermissionException pe) {
			TrimmerLog.dumpException(pe);
			throw new HttpStatusException(pe.toString(),
					406);
		}


		//this prevents two identical sessions being created at the same time
		synchronized(this){

			//get a valid session id
			try{
				// dirty is passed as replace: false makes an existing persistent session fail here
				// with 404, true closes it.
				sessionId = resolveSessionId(account, dirty);
			}catch(LoginFailedException le){
				throw new HttpStatusException(le.toString(), 404);
			}

			//create a new client connection
			switch(clientType){
				case RMI_CLIENT_TYPE:
					clientConnection = new RmiSurrogate(this, embeddedService, sessionId, account);
					// A persistent account reuses its account id, so this overwrites the entry of
					// a session just closed in resolveSessionId.
					sessions.put(new Long(sessionId), clientConnection);
					
					if (account.isShared()){
						sharedCount++;
					}else{
						persistentCount++;
					}
					
					break;
		
				default:
					throw new HttpStatusException("unsupported client type:"+clientType, 405);
			}
		}
		
		// Every persistent account is locked here after registration, passing useLock as the last
		// argument. On failure the new session is removed, closed and uncounted before throwing.
		if (!account.isShared()){
			//try to acquire a lock immediately only for persistent accounts
			try{
				sessionManager.setAccountLock(account.getId(), AccountLockListener.USAGE_COMMUNICATION, clientName, useLock);
			}catch(AccountLockedException ale){
				///drop the new session
				sessions.remove(new Long(sessionId));
				clientConnection.close();
				persistentCount--;
				
				///in case also the outdated lock (eg owner is dead) is returned
				String lockUrl = getLockServerUrl(ale, clientType);
				// A reachable lock owner with an RMI entry URL sends the client there with status
				// 407; otherwise 404 lets the client retry with a forced login.
				if (lockUrl != null){
					throw new HttpStatusException(ale.toString(), 407, lockUrl );
				}else{
					TrimmerLog.errorMsg("Detected outdated lock for account:"+account+". Returning busy login so that client forces lock release");
					throw new HttpStatusException(ale.toString(), 404);
				}
			}catch(AccountException ae){
				TrimmerLog.dumpException(ae);
				///drop the new session
				sessions.remove(new Long(sessionId));
				clientConnection.close();
				persistentCount--;
				
				throw new HttpStatusException(ae.toString(), 500);
			}
		}

		return clientConnection;
    }





	private String getLockServerUrl(AccountLockedException accountLockedException, int clientType){
			AccountLock lock = accountLockedException.getLock();
			String[] urls;
			
			try{
				urls = lock.getServerEntryUrls();
			}catch(RemoteException re){
				TrimmerLog.errorMsg("Owner of account lock is unreacheable. While trying to access account lock, caught:"+re);
				return null;
			}

			for(int i=0; i<urls.length; i++){
				if (urls[i] != null){
					switch(clientType){
						case RMI_CLIENT_TYPE:
							if (urls[i].toLowerCase().startsWith("rmi://")){
								//cut away rmi protocol
								return urls[i].substring(4);
							}
							break;
						default:
							return null;
					}
				}
			}
			return null;
	}




    /**
     * Callers hold this object's monitor, so the id search and the later put cannot interleave. A
     * persistent account's id is its account id, and an existing session either fails the login or
     * is disconnected and closed. A shared account takes the first free negative id: with -1 and
     * -2 in use it gets -3.
     */
    protected long resolveSessionId(Account account, boolean replace) throws LoginFailedException{
    		long accountId = account.getId();
    		
    		if (!account.isShared()){
				ClientConnection old = (ClientConnection)sessions.get(new Long(accountId));
				if (old != null){
					if (!replace){
						throw new LoginFailedException(404);
					}
					///close the previous session
					old.disconnect();
					old.close();
				}
    		}else{
    			//search for an available session id
    			accountId = -1;
    			while(sessions.containsKey(new Long(accountId))){
    				accountId--;
    			}
			}
			return accountId;
    }






	

  public final static String PORT_PROPERTY = "calrevik.port";
  public final static String DEFAULT_PORT = "2929";

  public final static String CODEBASE_PROPERTY = "calrevik.server.rmi.codebase";
  
  /**
   * The only client type openSession and getLockServerUrl handle.
   */
  public final static int RMI_CLIENT_TYPE = 2;
	
}
