/*
 * Holds one user's connection to a remote RMI API: login identity, the RmiSession, login state and
 * a per-session query counter. It also owns the AccountSettingManager and QuerySetManager. There
 * are three ways to log in: name and password, an HTTP session id, or a Credential. Each one logs
 * out any existing session, sets the identity fields, then calls doLogin and
 * refreshAccountSettings. Calls that fail with a RemoteException refresh the session or the
 * application controller and retry once. logout2 saves settings and stops searching before ending
 * the server session. It always finishes by resetting to the configured default identity and
 * reloading local default settings. The application controller provides the API, configuration and
 * application data; most public getters pass calls straight through to it.
 */
package calrevik.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.data.DataException;
import calrevik.data.DataStateException;
import calrevik.data.Domain;
import calrevik.data.DomainConfig;
import calrevik.data.EditableDomain;
import calrevik.data.QueryImpl;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiSession;
import calrevik.util.ConfigException;
import calrevik.util.ResourceManager;

public class BasicClient {
	
    private String loginName;
    private String loginPassword;
    private String userDisplayName;
    private String httpSessionId = null;
    private Credential credential;
    
    private RmiSession session = null;
    
    /**
     * Valid only while loggedIn is true; requireSessionId throws otherwise, and isLoggedIn also
     * requires a value above zero.
     */
    private long sessionId;
    private boolean loggedIn = false;
    /**
     * Counter behind generateQueryId. It is reset to 0 on reset and can be moved by
     * restoreQueryIndex.
     */
    private long queryIndex = 0;

    /**
     * Null unless a login was redirected to another server; getRmiApi then uses it instead of the
     * controller's API.
     */
    private RmiApi rmiApi;
    
    private SingleQueryManager singleQueryManager;
    private ApplicationController appController = null;

    private AccountSettingManager accountSettingManager;
    private QuerySetManager querySetManager;

    public BasicClient(ApplicationController appController) 
    	throws RemoteException, ClientException, DataException, NotBoundException, 
    		AccessException, MalformedURLException, IOException, LoginException {
    	if (appController == null) {
    		throw new ClientException("Please set a valid ApplicationController !!!!");
    	}
    	
    	// The identity starts as the configured default login, so before any login the account
    	// settings are built locally for that name.
    	this.loginName = appController.getConfig().getDefaultLoginName();
    	this.loginPassword = appController.getConfig().getDefaultPassword();
    	this.userDisplayName = loginName;
    	this.credential = null; 
    	
    	this.appController = appController;
    	
		// Both managers must exist before refreshAccountSettings, because it loads the account
		// into one and initializes the other.
		this.querySetManager = new QuerySetManager(this);
		this.accountSettingManager = new AccountSettingManager(this);
		
		refreshAccountSettings();
	}
    
    public RmiSession getSession() {
    	return session;
    }

	/**
	 * Any failure during logout is swallowed, and nothing happens when there is no session.
	 */
	public void logoutQuietly() {
		if (session != null) {
			try {
				logout2();
			}
			catch (Exception ex) {
				// Not of a big deal.. Can be ignored.
			}
		}
	}
    
	/**
	 * Logs in lazily, without force, only when no session object exists. It does not check that an
	 * existing session is still alive; refreshSession does that.
	 */
	public RmiSession ensureSession() throws RemoteException, LoginException, NotBoundException,
	AccessException, MalformedURLException, RmiApiException, ClientException,
	DataException, IOException {
		if (this.session == null) {
			doLogin(false);
		}
		return session;
	}

	public void refreshSession() throws RemoteException, LoginException, NotBoundException,
	AccessException, MalformedURLException, RmiApiException, ClientException,
	DataException, IOException {
		if (this.session == null) {
			doLogin(false);
		}
		// A call to getId works as a liveness probe. If it fails, the controller is refreshed and
		// a new session is made through loginInternal, which skips doLogin's redirect handling.
		try {
			session.getId();
		}
		catch (RemoteException remEx) {
			// Need to refresh.
			loggedIn = false;
			this.appController.refresh();
			loginInternal(false);			
			sessionId = session.getId();
			loggedIn = true;
		}
	}
    
    public String getLoginName() {
        return loginName;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }
    
	/**
	 * If a session object exists while loggedIn is false, requireSessionId throws ClientException
	 * instead of this method returning false.
	 */
	public boolean isLoggedIn() throws ClientException {
		if (this.session == null) {
			return false;
		}
		else {
			return requireSessionId() > 0;
		}
	}
    
	public void login2(String userName, String password, boolean force) 
	throws RemoteException, LoginException, NotBoundException, AccessException, 
		MalformedURLException, RmiApiException, ClientException, DataException, IOException {
		if (this.session != null) {
			logout2();
		}

		// Clearing credential and httpSessionId sends loginInternal down the name-and-password
		// branch.
		this.loginName = userName;
		this.loginPassword = password;
		this.userDisplayName = null;
		this.httpSessionId = null;
    	this.credential = null; 
    	
		doLogin(force);
		refreshAccountSettings();
	}

	/**
	 * The sessionId parameter is an HTTP session id stored in httpSessionId; it is not the RMI
	 * session id field.
	 */
	public void loginWithHttpSession(String sessionId, boolean force) 
	throws RemoteException, LoginException, NotBoundException, AccessException, 
		MalformedURLException, RmiApiException, ClientException, DataException, IOException {
		if (this.session != null) {
			logout2();
		}

		this.httpSessionId = sessionId;
		this.loginPassword = null;
		this.userDisplayName = null;
		this.loginName = null;
    	this.credential = null; 
		
		doLogin(force);
		refreshAccountSettings();
	}
	
	public void changePassword(String oldPassword, String newPassword) 
	throws RemoteException, RmiApiException, NotBoundException, DataException, 
		MalformedURLException, ClientException, ChangePwdException, LoginException, IOException {
		// Uses the current session field directly. A RemoteException leads to one refreshSession
		// and one retry.
		try {
			getRmiApi().changeAccountPassword(oldPassword, newPassword, this.session);
		}
		catch (RemoteException remEx) {
			refreshSession();
			getRmiApi().changeAccountPassword(oldPassword, newPassword, this.session);
		}
	}

    private void doLogin(boolean force) 
    	throws RemoteException, LoginException, NotBoundException, AccessException, 
    		MalformedURLException, RmiApiException, ClientException, DataException, IOException {
    	// Marked logged out up front, so any exception below leaves loggedIn false.
    	this.loggedIn = false;
		
    	try {
    		try {
    			loginInternal(force);
    		}
    		catch (RemoteException remEx) {
    			// Connection-type failures refresh the controller and retry once;
    			// handleRemoteException rethrows any other RemoteException.
    			handleRemoteException(remEx);
    			loginInternal(force);
    		}
    	}
    	// Reroute Login Exception in case the server is not the good one.
    	catch (LoginException loginEx) {
    		// For reason id 5, the exception's server owner URL is resolved through RMI Naming and
    		// kept in rmiApi. Later getRmiApi calls then use that server, and the login is retried
    		// once there.
    		if (loginEx.getReasonId() == 5) {
    			this.rmiApi = (RmiApi)Naming.lookup(loginEx.getServerOwnerUrl());
    			loginInternal(force);
    		}
    		else {
    			// For any other login failure, the client returns to the default identity and
    			// local default settings before rethrowing.
    			this.reset();
    			this.refreshAccountSettings();
    			throw loginEx;
    		}
    	}
    	
		if (session != null) {
			sessionId = session.getId();
			loggedIn = true;
		} else {
			throw new ClientException("RmiApi returns an empty session!");
		}
    }
    
	public void logout2() 
	throws RemoteException, RmiApiException, NotBoundException, MalformedURLException, 
		LoginException, ClientException, DataException, IOException {
		// Settings are saved and the search is stopped before anything else; if either fails,
		// logout aborts with ClientException and the session stays as it was.
		try { 
			this.accountSettingManager.saveSettings();
			this.querySetManager.stopSearch2();
		}
		catch (Exception ex) {
			throw new ClientException("Impossible to store data before logout ... \nCaught: "+ex);
		}
		try {
			// From here on, every failure is ignored, and the finally block always resets the
			// client and reloads the local default settings.
			releaseDomainConfig();

			// In case there is a session...
			if (session != null) {			
				try {
				    // Only a logged-in user needs the logout to be prepared.
					if (this.isLoggedIn()){
					    this.getRmiApi().prepareLogout(session);
					}
					getRmiApi().logout(session);
				}
				catch (RemoteException remEx) {
					handleRemoteException(remEx);
				}
			}
		}
		catch (Exception ex) {
			// Logout failures are ignored.
		}
		finally {
			reset();
			refreshAccountSettings();
		}
	}

    public String getAuthCookie2() throws RemoteException, NotBoundException, MalformedURLException,
    									RmiApiException, ClientException, DataException {
        return getRmiApi().getAuthCookie(this.session);
    }

    protected void refreshAccountSettings() 
    	throws DataException, NotBoundException, RemoteException, 
			   AccessException, MalformedURLException, ClientException, IOException, LoginException {
		AccountSettings account;

		// The loaded settings depend on the controller's feature flags.
		boolean isWebAssistantSupported = this.appController.isWebAssistantEnabled();
		boolean isClirSupported = this.appController.isClirSupported();
		boolean isClusterSupported = this.appController.isClusterSupported();
		boolean isHistorySupported = this.appController.isProfileSupported();
		// Computed before the account is loaded; the query set is emptied whenever the client is
		// not logged in.
		boolean emptyQuerySet = !isLoggedIn();
		
		if (this.session != null) {
			// With a session, the server's account becomes the source of the login and display
			// names, overwriting the local ones.
			account = getRmiApi().getAccountSettings(this.session);
			this.userDisplayName = account.getUserDisplayName();
			this.loginName = account.getLoginName();
		}
		else {
    		account = new AccountSettings();
    		account.setLoginName(loginName);
    		account.setUserDisplayName(userDisplayName);
		}

		this.accountSettingManager.loadAccount(account, 
				isClusterSupported, isClirSupported, isWebAssistantSupported);
		this.querySetManager.initialize(isHistorySupported, isClusterSupported, isClirSupported, emptyQuerySet);
	}
    
    public AccountSettingManager getAccountSettingManager() {
    	return this.accountSettingManager;
    }
    
	public QuerySetManager getQuerySetManager() {
		return this.querySetManager;
	}
	
	public SingleQueryManager getSingleQueryManager() {
		synchronized(this) {		
			// Created lazily under the client's lock. If the constructor throws RemoteException
			// the field stays null, so the next call tries again.
			if (this.singleQueryManager == null) {
				try {
					this.singleQueryManager = new SingleQueryManager(this);
				}
				catch (RemoteException remEx) {
					// Ignored; the manager stays null.
				}
			}		
		}
		return this.singleQueryManager;
	}
    
    protected RmiApi getRmiApi() 
    	throws NotBoundException, RemoteException, 
    			AccessException, MalformedURLException, ClientException, DataException {
		RmiApi theApi;
		
		// The redirected API chosen during doLogin takes precedence until reset clears it.
		if (this.rmiApi == null) {
			theApi = this.appController.getApi();
		}
		else {
			theApi = this.rmiApi; 
		}
    	return theApi;
    }
    
    public String getProperty(String key) 
    	throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
        return appController.getClientProperty(key);
    }

    public EditableDomain getApplicationDomain() 
    	throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException {
        return appController.getEditableDomain();
    }

	public Domain getRootDomain() throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException {
		return appController.getDomain();
	}

    /**
     * This and the neighbouring accessors call the application controller on every call; the
     * client caches nothing.
     */
    public String[] getPropertyArray(String key) 
    	throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException {
        return appController.getOverview(key);
    }

    public Map getSettingsMap() 
    	throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException {
        return appController.getOverviews();
    }

    public String getResource(String key) 
    	throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException {
        return appController.getResultIcon(key);
    }

    public Iterator getAppIterator() throws ClientException {
        return appController.getStopwords();
    }

	public ResourceManager getQueryResourceManager(String userMail) throws RmiApiException, NotBoundException, 
		RemoteException, MalformedURLException, ClientException, DataException {
		final String FIRSTQUERY_I18N_KEY = "Query.DefaultQueryName";
		ResourceManager rManager = appController.getResourceManager(userMail);
		// Side effect: the query set label is set to the localized default query name from the
		// returned resource manager.
		querySetManager.setLabel(rManager.getMessage(FIRSTQUERY_I18N_KEY));
		return rManager;
	}

    public ResourceManager getResourceManager(String language, String country) throws ConfigException {
    	return appController.getFileResourceManager(language, country);
    }
    
    private void loginInternal(boolean force) 
    throws RemoteException, LoginException, NotBoundException, AccessException, 
    MalformedURLException, ClientException, DataException, IOException {

    	// The controller's timestamp check runs before every login attempt, including retries.
    	appController.checkTimeStamp();
		// Branch order sets precedence: a Credential wins, then name and password when no HTTP
		// session id is set, and otherwise the HTTP session id.
		if (this.credential != null) {
			this.session = getRmiApi().login(this.credential, buildSessionKey(loginName), force);
		}
		else if (this.httpSessionId == null) {
			this.session = getRmiApi().login(loginName, loginPassword, buildSessionKey(loginName), force);
		}
		else {
			this.session = getRmiApi().login(this.httpSessionId, buildSessionKey(httpSessionId), force);
		}
    }

    private long requireSessionId() throws ClientException {
        if (this.loggedIn) {
            return this.sessionId;
        }
        else {
            throw new ClientException("No session Id valid and no session, you need to login again");
        }
    }
    
	/**
	 * The key embeds the given identifier, so for login demo it becomes "JSP client demo HTTP
	 * session ID ".
	 */
	private String buildSessionKey(String login) {
		return "JSP client "+login+" HTTP session ID ";
	}
	
	private void handleRemoteException(RemoteException remEx) 
	throws DataException, NotBoundException, RemoteException, AccessException, MalformedURLException, ClientException {
		// Only NoSuchObjectException and ConnectException are treated as recoverable, by
		// refreshing the controller; callers then retry.
		if (remEx instanceof NoSuchObjectException || remEx instanceof ConnectException) {
			this.appController.refresh();
		}
		else {
			throw remEx;
		}
	}
	
	private void releaseDomainConfig() throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		// Unregisters the user's DomainConfig unless it is the application's one.
		EditableDomain domain = this.accountSettingManager.getModifiableDomain();
		// Only a user-specific domain config is unregistered; the application's own config,
		// matched by id, stays registered.
		if ( (domain.getDomainConfigId() != appController.getEditableDomain().getDomainConfigId()) )
		{
			long domId = domain.getDomainConfigId();
			DomainConfig.unregisterConfig(domain.getDomainConfigId());
		}		
	}

    private void reset() {
    	this.accountSettingManager.clear();
    	this.querySetManager.reset();
    	this.session = null;
       	this.sessionId = 0;
       	this.loggedIn = false;
       	this.queryIndex = 0;
       	// Dropping rmiApi sends the next login back to the controller's API instead of a server
       	// chosen by redirect.
       	this.rmiApi = null;
       	this.loginName = appController.getConfig().getDefaultLoginName();
       	this.loginPassword = appController.getConfig().getDefaultPassword();
       	this.httpSessionId = null;
		this.userDisplayName = loginName;
    	this.credential = null; 
    }
    
	public boolean isReady() throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		boolean returnVal = false;
		returnVal = appController.isQueryServiceSupported();
		return returnVal;
	}

	public String getLocalizedString(int index) throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		return appController.getQueryService(index);
	}

	public Iterator getEntryIterator() throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		return appController.getLanguages();
	}

	public int getDomainCount() throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		return appController.getQueryServiceCount();
	}

	public SortedMap getSortedMap() throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		return appController.getQueryServices();
	}

	public HashMap getHashMap() throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		return appController.getDictionaries();
	}

	public boolean isEnabled(String key) throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		return appController.isProposalService(key);
	}

	public Iterator getNameIterator() throws DataException, NotBoundException, RemoteException, MalformedURLException, ClientException {
		return appController.getReportTemplates();
	}


	/**
	 * Synchronized so concurrent callers never share an index. refreshSession runs first so
	 * sessionId belongs to a live session.
	 */
	protected synchronized long generateQueryId() 
		throws IOException, RmiApiException, MalformedURLException, NotBoundException, LoginException, RemoteException, DataException, ClientException {
		try {
			refreshSession();

			// The counter is incremented before use, so the first id after login uses index 1.
			this.queryIndex++;
			return QueryImpl.generateId(requireSessionId(), this.queryIndex);
		}
		catch (DataStateException dsEx) {
			throw new DataException(
					"Invalid QueryId generated in BasicClient, caught: "+dsEx);
		}
	}

	/**
	 * The next generateQueryId uses the index extracted from queryId, plus one.
	 */
	protected synchronized void restoreQueryIndex(long queryId) throws ClientException {
		this.queryIndex = QueryImpl.extractQueryIndex(queryId);
	}

	public void loginWithCredential(Credential credential, boolean force) throws IOException,
			NotBoundException, RmiApiException, LoginException, ClientException, DataException {
		if (this.session != null) {
			logout2();
		}

		// Only the credential is kept, which selects the credential branch in loginInternal.
		this.loginName = null;
		this.loginPassword = null;
		this.userDisplayName = null;
		this.httpSessionId = null;
    	this.credential = credential; 
    	
		doLogin(force);
		refreshAccountSettings();
	}
}
