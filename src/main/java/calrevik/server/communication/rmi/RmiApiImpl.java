package calrevik.server.communication.rmi;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import calrevik.client.QueryControl;
import calrevik.data.AccountSettings;
import calrevik.data.BackendSettings;
import calrevik.data.BackendSettingsMap;
import calrevik.data.Credential;
import calrevik.data.DataFactory;
import calrevik.data.DomainConfig;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.PasswordCredential;
import calrevik.data.Query;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.ECIRmiSocketFactories;
import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiConfigurationException;
import calrevik.rmiapi.RmiEmbeddedObjReceiver;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.rmiapi.RmiSession;
import calrevik.server.TrimmerLog;
import calrevik.server.communication.CommunicationException;
import calrevik.server.communication.CommunicationManager;
import calrevik.server.communication.HttpStatusException;
import calrevik.server.security.LicenseManager;
import calrevik.server.security.PermissionException;
import calrevik.util.Job;
import calrevik.util.PeriodicTimer;
import calrevik.util.PropsUtil;
import calrevik.util.ResourceManager;
import calrevik.util.ServerConfig;
import calrevik.util.TickListener;

/**
* Implementation of the RMI API giving remote access to the askOnce server
* functions. Each RMI session is mapped to a {@link RmiSurrogate} object
* registered with the {@link calrevik.server.communication.CommunicationManager}.
*/
public class RmiApiImpl
     extends UnicastRemoteObject
  implements RmiApi, TickListener, Job {
//-------------------------------------------------------
//  Variables
//-------------------------------------------------------
  /**
  * Table containing the list of active sessions for which
  * {@link RmiSurrogate} communication objects are managed by this
  * {@link RmiApiImpl} object.
  */
  private Map sessions =
    new Hashtable();

 /**
  * singleton reference to RmiApiImpl object. It is reset when the object
  * is shut down.
  */
 private static RmiApiImpl instance = null;

 /** Communication manager main coordinator in charge of logins. */
  private CommunicationManager communicator = null;

  /** Flag telling whether the license allows the SDK. It is set when the
    * object is created.
    */
  private boolean sdkLicensed = true;

  /** Timer that wakes the {@link #onTick} method every
  * minute. See {@link #sessionTimeout}.
  */
  private PeriodicTimer timeoutTimer = null;

  /** How many seconds to wait before deciding that a session
  * should be killed.
  */
  private int sessionTimeout;

  /** Server property holding the name under which the local server is bound. */
  public static final String BINDING_NAME_PROPERTY="calrevik.server.rmi.bindingName";

   /** Default name under which the local server is bound. */
  public static final String DEFAULT_BINDING_NAME="calrevik.RmiApi";

  /** Value of domainsTimeStamp : this is just the time corresponding to the last execute call of the rmi
      class */
    private long domainsTimeStamp;

//-------------------------------------------------------
//  Constructors and init code
//-------------------------------------------------------
 /**
  * Create and register a RMI object in the local RMI registry. The object is
  * registered in the local JVM only as a RMI remote singleton. The registry
  * host and port are read from the server properties. The object will listen
  * for incoming RMI calls on a random free port number.
  *
  * @param manager a CommunicationsManager object that performs the logins
  * and the requests on the askOnce server.
  */
  public RmiApiImpl(CommunicationManager manager) throws
    CommunicationException, RemoteException, RmiConfigurationException {
    // Port 0 lets the system pick any free port. The object is exported with the shared socket
    // factories before the singleton check runs.
    super(0,ECIRmiSocketFactories.access().getClientFactory(),ECIRmiSocketFactories.access().getServerFactory());

    // A second construction is refused until shutdown() clears instance.
    if (instance != null) {
      //Only one instance is allowed
      throw new CommunicationException("The RmiApiImpl singleton object "+
        "was already instanciated, use the shutdown() to destroy it");
    }
    instance = this;

    // The license is checked once here. The cached flag is read only by search, so a license
    // change needs a new instance.
    try {
      //check that the SDK ability is configured in the license.
      LicenseManager.checkResourcePermission("SDK","yes");
    }
    catch (PermissionException ex) {
      //cache result.
      sdkLicensed = false;
    }

    bindToRegistry();
    communicator = manager;
    // The property is in seconds. The default is 65 * 60 = 3900 s (65 minutes).
    sessionTimeout = Integer.getInteger(
      "calrevik.server.RmiSessionTimeOut", 65 * 60).intValue();
    // Ticks come every 60000 ms, so a session can outlive its timeout by up to one minute.
    this.timeoutTimer = new PeriodicTimer(60000L, this);
    this.domainsTimeStamp=System.currentTimeMillis();
    // This object is also a Job; execute() refreshes domainsTimeStamp.
    ServerConfig.addReloadListener(this);
  }

//-------------------------------------------------------
//  Management and maintenance methods
//-------------------------------------------------------
  /**
   * return the local builtin bindingURL for the RmiApi this will be used by
   * client by remote access.
   */
  public String getBindingUrl() {
    try {
      return new URI("rmi", null,
        System.getProperty("calrevik.server.rmi.registryHost",
        InetAddress.getLocalHost().getHostName()).trim(),
        Integer.parseInt(System.getProperty("calrevik.server.rmi.registryPort",
        String.valueOf(1099)).trim()),
        "/"+getBindingName(),null,null).toString();
    }
    catch (java.net.UnknownHostException ex) {
      TrimmerLog.dumpException(ex);
      return null;
    }
    catch (URISyntaxException ex) {
      TrimmerLog.dumpException(ex);
      return null;
    }
  }
  
   /**
   * return the local <b>OLD</b> builtin bindingURL for the RmiApi this will be used by
   * client by remote access.
   */
  public static String getLegacyBindingUrl() {
    try {
      // The path is a fixed legacy name and ignores BINDING_NAME_PROPERTY. Host and port follow
      // the same rules as getBindingUrl.
      return new URI("rmi", null,
        System.getProperty("calrevik.server.rmi.registryHost",
        InetAddress.getLocalHost().getHostName()).trim(),
        Integer.parseInt(System.getProperty("calrevik.server.rmi.registryPort",
        String.valueOf(1099)).trim()),
        "/com.xerox.askOnce.rmiApi",null,null).toString();
    }
    catch (java.net.UnknownHostException ex) {
      TrimmerLog.dumpException(ex);
      return null;
    }
    catch (URISyntaxException ex) {
      TrimmerLog.dumpException(ex);
      return null;
    }
  }

  /**
  * Close every RMI call in process and cancel every RMI session.
  */
  public void shutdown() {
    // Cleared first so a new RmiApiImpl can be built after shutdown.
    instance = null;
    unbindFromRegistry();
    try {
      // Entries are dropped without closing their surrogates. Later calls with these sessions get
      // InvalidRmiSessionException.
      sessions.clear();
    }
    catch (UnsupportedOperationException ex) {
      //ignore, we can't clear sessions
    }
    try {
      // With force false, the object stays exported while calls are still in progress.
      unexportObject(this, false);
    }
    catch (NoSuchObjectException ex) {
      TrimmerLog.dumpException(ex);
    }

    this.timeoutTimer.cancel();
    this.timeoutTimer = null;
    ServerConfig.removeReloadListener(this);
  }

//-------------------------------------------------------
//  RMI login API
//-------------------------------------------------------
  public RmiSession login(String accountKey, String password, String topic,
                          boolean allowCreate) throws LoginException {
    return login(DataFactory.createPasswordCredential(accountKey, password), topic, allowCreate);
  }

  public RmiSession login(Credential credential, String topic,
                          boolean allowCreate) throws LoginException {
    // getClientHost throws ServerNotActiveException when called outside an RMI call, e.g. directly
    // from this JVM, so this label is kept.
    String client = "local caller";
    try {
      client = getClientHost();
    }
    catch (ServerNotActiveException ex) {
      //the client stays set as local caller
      TrimmerLog.dumpException(ex);
    }

    RmiSurrogate surrogate = null;
    try {
      String msg = "RMI client connected from " + client;
      surrogate = (RmiSurrogate) communicator.login(2,
        msg, credential, allowCreate);
    }
    catch (HttpStatusException ex) {
      // throwLoginRefused always throws, so createSession is only reached after a successful
      // login.
      throwLoginRefused(ex, credential.toString());
    }

    return createSession(surrogate, credential.toString(), client);
  }

  public RmiSession login(String cookie, String topic,
                          boolean allowCreate) throws LoginException {
    String client = "local caller";
    try {
      client = getClientHost();
    }
    catch (ServerNotActiveException ex) {
      //the client stays set as local caller
      TrimmerLog.dumpException(ex);
    }

    RmiSurrogate surrogate = null;

    try {
      String msg = "RMI client connected from " + client;
      surrogate = (RmiSurrogate)communicator.loginByName(
        2, msg, cookie, allowCreate);
    }
    catch (HttpStatusException ex) {
      // The account label is fixed, so the cookie value never appears in the error message.
      throwLoginRefused(ex, "not available(cookie)");
    }
    return createSession(surrogate, "not available(cookie)", client);
  }

  /**
  * Logout from the given session and close the session.
  */
  public void logout(RmiSession session) throws RmiApiException {
    getSessionState(session).close();
    // Removed after close; if close throws, the entry stays until getSessionState or onTick drops
    // it.
    this.sessions.remove(session);
  }

  /**
  * Mark the current session as terminated. This method should be called
  * before closing the session.
  * The session is not removed from the RMI session active list.
  */
  public void prepareLogout(RmiSession session) throws RmiApiException {
    // The entry stays in the table until logout or the timeout in onTick removes it.
    getSessionState(session).terminate();
  }

  public void changeAccountPassword(String loginName, String newPassword,
                                    RmiSession session)
    throws RmiApiException, ChangePwdException {
    getSessionState(session).changePassword(loginName, newPassword);
  }

//-------------------------------------------------------
//  RMI generic methods API
//-------------------------------------------------------
  public DomainConfig getDomainHierarchy()
    throws RemoteException {
    return DomainConfig.getConfig(0L);
  }

  public ResourceManager getResourceManager(Locale locale)
    throws RemoteException, RmiApiException {
    ResourceManager res = ServerConfig.getResourceManager(locale);
    // A null manager means the locale is not supported.
    if (res == null) {
      throw new RmiApiException("Unable to load requested resource manager."+
        " This locale is not supported:" + locale);
    }

    return res;
  }

  public Properties getClientProperties()
    throws RemoteException {
    return ServerConfig.getBaseProperties();
  }

  public String getClientProperty(String key)
    throws RemoteException{
    return ServerConfig.getBaseProperties().getProperty(key);
  }

//-------------------------------------------------------
//  RMI search methods API
//-------------------------------------------------------
  public void search(Query query, RmiResultReceiver signal, boolean parsePage,
                     RmiSession session)
    throws RmiApiException {

    // Passing null for the backends map.
    search(query,null,signal,parsePage,session);
  }

  public void search(Query query, BackendSettingsMap backendsMap,
                     RmiResultReceiver signal, boolean parsePage,
                     RmiSession session)
    throws RmiApiException {

    // The check compares the exact runtime class name of the receiver. A subclass or a stub with
    // any other class name is refused. A null signal throws NullPointerException here.
    if (!this.sdkLicensed) {

      //without the SDK license, only the builtin receivers are accepted.
      String classname = signal.getClass().getName();
      if(!(classname.equals("custom.client.jsp.ControllerRmi_Stub")||
           classname.equals("calrevik.client.QuerySetManager_Stub")||
           classname.equals("calrevik.client.SingleQueryManager_Stub")||
           classname.equals("calrevik.rmiapi.RmiResultReceiverProxy_Stub")
          )) {
           TrimmerLog.errorMsg(
             "The installed license doesn't support the Software Development Kit (including JSP/RMI API)");
           throw new RmiApiException("Licensing problem: The installed "+
                 "license doesn't support the Software Development Kit (including JSP/RMI API)");
      }
    }

    getSessionState(session).launchQuery(
      query, backendsMap, signal, parsePage);
  }

  public void stopSearch(long queryId, RmiSession session)
    throws RmiApiException {
    getSessionState(session).stopQuery(queryId);
  }

//-------------------------------------------------------
//  RMI get embedded objects can be used by login
//-------------------------------------------------------

  public void getEmbeddedObject(EmbeddedObjectReference embObj,
                                RmiEmbeddedObjReceiver signal,
                                RmiSession session)
    throws RmiApiException {
    getEmbeddedObject(embObj,null,signal,session);
  }
  
  public void getEmbeddedObject(EmbeddedObjectReference embObj,
                                BackendSettings backendSettings,
                                RmiEmbeddedObjReceiver signal,
                                RmiSession session)
    throws RmiApiException {
    getSessionState(session).getEmbeddedContent(embObj,backendSettings,signal);
  }

  public void getEmbeddedObject(EmbeddedObjectReference embObj,
                                RmiEmbeddedObjReceiver signal,
                                String loginUsername, String password)
    throws RemoteException, RmiApiException, LoginException {

    getEmbeddedObject(embObj,null,signal,loginUsername,password);
  }

  public void getEmbeddedObject(EmbeddedObjectReference embObj,
                                BackendSettings backendSettings,
                                RmiEmbeddedObjReceiver signal,
                                String loginUsername, String password)
    throws RemoteException, RmiApiException, LoginException {
    // Checked before any stream or credential is built.
    if (loginUsername==null||password==null) {
      throw new LoginException("Null login name or password",
        1);
    }


    // This overload needs no RmiSession; the credential is sent with the call.
    EmbeddedObjectOutputStream outputStream =
      new EmbeddedObjectOutputStream(null, signal, embObj);

    try {
     PasswordCredential credential = DataFactory.createPasswordCredential(loginUsername,password);
      this.communicator.openEmbeddedObject(embObj,
                                           backendSettings,
                                           outputStream,
                                           credential
        );
    }
    catch (HttpStatusException ex) {
      int cause = 4;
      // HTTP 403 maps to 1, 406 to 3, and 500 and every other status to 4. Unlike
      // throwLoginRefused, 404 and 407 are not mapped here and fall to 4.
      switch (ex.getReasonId()) {
        case 403 :
          cause = 1;
          break;
        case 500 :
          cause = 4;
          break;
        case 406 :
          cause = 3;
          break;
      }
      throw new LoginException("Login refused for account:" +
        loginUsername, cause);
    } catch (CommunicationException ex) {
      // Only the message of the CommunicationException is kept; its cause is not attached.
      throw new calrevik.rmiapi.RmiApiException("Unable to retreive embedded object. Caught:" + ex);
    }
  }

//-------------------------------------------------------
//  Personal sessions settings RMI methods
//-------------------------------------------------------
   public AccountSettings getAccountSettings(RmiSession session)
    throws RmiApiException {
    return getSessionState(session).fetchAccountSettings();
  }

  public void setAccountSettings(AccountSettings settings, RmiSession session)
    throws RmiApiException {
    getSessionState(session).saveAccountSettings(settings);
  }

  public String getAuthCookie(RmiSession session)
    throws RmiApiException {
    return getSessionState(session).getAccount().getAuthCookie();
  }

//-------------------------------------------------------
//  Stored queries RMI methods
//-------------------------------------------------------
  public HashMap listStoredQueryInfos(RmiSession session)
    throws RemoteException, RmiApiException {
    return getSessionState(session).listQueries();
  }

  public long[] listStoredQueryIds(RmiSession session)
    throws RmiApiException {
    return getSessionState(session).listQueryIds();
  }

  public void loadStoredQueries(long[] idsToLoad,
                                RmiResultReceiver callback,
                                RmiSession session)
    throws RmiApiException {
    getSessionState(session).restoreQueries(idsToLoad, callback);
  }

  public void loadStoredQuery(long queryId,
                              RmiResultReceiver callback,
                              RmiSession session)
    throws RemoteException, RmiApiException {
    getSessionState(session).restoreQuery(queryId, callback);
  }

  public void saveStoredQuery(QueryControl query, RmiSession session)
    throws RmiApiException {
    getSessionState(session).saveQuery(query);
  }

  public void deleteStoredQuery(long queryId, RmiSession session)
    throws RmiApiException {
    getSessionState(session).deleteQueryById(queryId);
  }

//-------------------------------------------------------
//  never publish RMI methods
//-------------------------------------------------------

  public void shutdownServer(String keyWord) throws RemoteException, RmiApiException {
    try {
      this.communicator.shutdown(keyWord);
    } catch (CommunicationException ex) {
      throw new RmiApiException(ex.getMessage());
    }
  }

   /** RMI Call: determine when was updated the last server DomainsConfig (helps to clean states)
    @return the time of the last domains configuration update,
    @throws RemoteException propagates RemoteException
    */
    public long getDomainsTimeStamp() throws RemoteException{
        return domainsTimeStamp;
    }


//-------------------------------------------------------
//  Session manipulation routines
//-------------------------------------------------------
  /**
  * Transform a RmiSession proxy to a surrogate's table value.
  */
  private RmiSurrogate getSessionState(RmiSession session)
    throws RmiApiException {
    // Null, unknown and removed sessions all get the same exception type.
    if (session == null) {
      throw new InvalidRmiSessionException("Null session object");
    }

    //retreive useful info within table
    RmiSurrogate surrogate = (RmiSurrogate) this.sessions.get(session);

    if (surrogate == null) {
      throw new InvalidRmiSessionException("Invalid session object: "+
        "timeout object or invalid reference");
    }

    //check, update and return if not expired
    boolean ok = false;
    try {
      surrogate.checkActive();
      ok = true;
    }
    finally {
      // The ok flag removes the entry on any failure of checkActive, unchecked exceptions
      // included, without catching and rethrowing. An expired session is gone after its first
      // rejected call.
      if (! ok) {
        //remove session in all error cases
        this.sessions.remove(session);
      }
    }

    return surrogate;
  }

//-------------------------------------------------------
// Rmi session close when remote client do not logout after a certain timeout
//-------------------------------------------------------

  /**
  * Used for RMI session timeout. Not for the client side.
  * Check for each session if the last access time is no older than a valid
  * timeout. If the referred session is older than timeout value, the session
  * get logged out and close.
  */
  public void onTick(Object tick) {
    long now = System.currentTimeMillis();
    Set sessionSet;
    // The keys are copied under the table's own lock. Iterating a Hashtable key set is not covered
    // by its per-call locking, and logout below removes entries.
    synchronized (this.sessions) {
      //copy the keys to avoid concurrent map modification when logging out.
      sessionSet = new HashSet(this.sessions.keySet());
    }
    for (Iterator iter = sessionSet.iterator(); iter.hasNext(); ) {
      // Keys are only ever added by createSession, which always uses RmiSessionImpl, so the cast
      // holds.
      RmiSessionImpl session = (RmiSessionImpl) iter.next();
      // With the default 3900 s the limit is 3,900,000 ms. The product is int arithmetic, so
      // sessionTimeout must stay at or below 2147483 seconds.
      if ( (now - session.getLastAccessTime()) >
          (this.sessionTimeout * 1000)) {
        try {
          // logout re-checks the session. If it is already gone or inactive, getSessionState
          // throws after removing it, and the exception is ignored so the other sessions are still
          // checked.
          logout(session);
        }
        catch (RmiApiException ex) {
          //ignore
        }
      }
    }
  }


//-------------------------------------------------------
// RMI registry routines
//-------------------------------------------------------
  /**
   * Bind this RMI interface with the local RMI registry, starting a registry
   * if none is available.
   * The bound address is the URL returned by getBindingUrl.
   */
  private void bindToRegistry() throws CommunicationException {
    //check if a remote object is bound
    Remote registryObject = lookupBoundObject();
    boolean forceBinding = PropsUtil.isTrue(
      System.getProperty("calrevik.server.rmi.forceBinding", "false").trim());
    // Outside multi-server mode binding is always forced. Only in multi-server mode does an
    // existing binding stop start-up unless the property forces it.
    forceBinding |= !ServerConfig.isMultiServerMode();

    if (registryObject != null) {
      //an object is already bound
      if (!forceBinding) {
        //complain unless binding is forced
        throw new CommunicationException("Impossible to register with local "+
          "RMI registry. The name "+getBindingUrl()+
          " is already bound. Either force binding using server properties or"+
          " shutdown the other running askOnce server."+
          " Details of currently bound object:" + registryObject);
      }
      else {
        TrimmerLog.errorMsg("Server probably not shut down correctly: "+
         "in the RMI registry the name " + getBindingUrl() +
         " is already bound. Forcing it anyway in mono-server settings.");
      }
    }

    //now we can register no matter what happens
    try {
      // rebind replaces whatever is bound under the name, including an object from another server.
      Naming.rebind(getBindingUrl(), this);
    }
    catch (Exception ex) {
      TrimmerLog.dumpException(ex);
      throw new CommunicationException("Impossible to connect to local RMI"+
        " registry to register RMI server API with URL " +
        getBindingUrl() +
        ". Caught:"+ex,ex);
    }
    
    // The legacy name is bound after the main one. Its failures are only traced and never abort
    // start-up.
    bindLegacyName();
  }
  
  
  private void bindLegacyName() {
    Remote registryObject = null;
    try {
      //check if legacy name is already registered
      try {
        registryObject = Naming.lookup(getLegacyBindingUrl());
      } catch (NotBoundException ex) {
        //no problem
      }
      
      // An existing legacy binding is never replaced, even a stale one; this server then answers
      // only under the main name.
      if (registryObject == null) {
        //no binding, the legacy name needs to be set
        Naming.rebind(getLegacyBindingUrl(),this);
      }
    } catch (MalformedURLException ex) {
      //ignore
      TrimmerLog.traceMsg("Unable to bind old RMI API name in the registry. Caught:"+ex);
    } catch (RemoteException ex) {
      TrimmerLog.traceMsg("Unable to bind old RMI API name in the registry. Caught:"+ex);
    }  
  }

  /**
  * Remove binding to the local RMI registry server.
  */
  private void unbindFromRegistry() {
    try {
      Remote registered = lookupBoundObject();
      // Only this object's own stub is unbound. When nothing is bound, unbind throws
      // NotBoundException and the error message below is logged.
      if (registered != null && (! registered.equals(toStub(this)))) {
        //other object than this is bound : complain
        TrimmerLog.errorMsg("Another object was bound in the RMI registry"+
          " since start up. Details of the object:" + registered);
      }
      else {
        //this object is bound, unbind it.
        Naming.unbind(getBindingUrl());
      }
    }
    catch (CommunicationException ex) {
      TrimmerLog.dumpException(ex);
    }
    catch (java.rmi.RemoteException ex) {
      TrimmerLog.dumpException(ex);
    }
    catch (java.rmi.NotBoundException ex) {
      TrimmerLog.errorMsg("Unable to unregistry askOnce server from RMI"+
                   " registry. It was probably unbound by another server"+
                   " or the registry was restarted. Anyhow, it was unavailable"+
                   " to RMI clients such as the askOnce JSP client");
      TrimmerLog.dumpException(ex);
    }
    catch (java.net.MalformedURLException ex) {
      TrimmerLog.dumpException(ex);
    }
    
    // Unlike the main name, the legacy name is unbound without checking which object holds it.
    unbindLegacyName();
  }
  
  private void unbindLegacyName() {
    try {
      Naming.unbind(getLegacyBindingUrl());
    }
    catch (java.rmi.RemoteException ex) {
      //ignore
    } catch (java.rmi.NotBoundException ex) {
      //ignore
    } catch (java.net.MalformedURLException ex) {
      //ignore
    }
  }

  /**
  * Check the registry and the bound object if any. Start a new registry if
  * the registry host requested is on localhost.
  * @return Remote bound remote object or null if no object is bound.
  */
  private Remote lookupBoundObject()
    throws CommunicationException {

    Remote registryObject = null;

    // At most two lookups are made. The first RemoteException tries to start a local registry,
    // waits, and retries once; a second RemoteException ends the loop with null rather than an
    // exception, leaving rebind to fail. Only a failed registry start drives numberRetry below
    // zero.
    int numberRetry = 2; //number retries
    do {
      TrimmerLog.traceMsg("RmiApiImpl.lookupBoundObject() numberRetry="+numberRetry);
      try {
        //try a registry lookup
        registryObject = Naming.lookup(getBindingUrl());
        numberRetry = 0;
      }
      catch (java.rmi.RemoteException ex) {
        TrimmerLog.traceMsg("RmiApiImpl.lookupBoundObject() RemoteException="+ex);
        if (numberRetry == 2) {
          TrimmerLog.traceMsg("No RMI registry available, starting a new one");
          //quite probably, there was no registry running
          //try to instanciate a new registry ONLY if the requested
          //registry host is local.
          try {
            // A successful start still goes through the 2 s sleep and the decrement below, so the
            // retry lookup runs with numberRetry at 1.
            startLocalRegistry();
          }
          catch (java.rmi.RemoteException ex1) {
            TrimmerLog.traceMsg("Unable to start RMI registry. Check that the port:" +
              System.getProperty("calrevik.server.rmi.registryPort",
                                 String.valueOf(1099)) +
              " is not busy. Caught:" + ex1);
            TrimmerLog.dumpException(ex1);
            // Set to -1 so the decrement below makes it -2, which ends the loop and reaches the
            // exception after it.
            numberRetry = -1;
          }
          catch (CommunicationException ex1) {
            TrimmerLog.traceMsg(ex1.getMessage());
            TrimmerLog.dumpException(ex1);
            numberRetry = -1;
          }
        }
        else {
          TrimmerLog.dumpException(ex);
        }

        //wait and let some time for the registry to restart
        //before aborting or retry.
        try {
          Thread.sleep(2000);
        }
        catch (InterruptedException ex1) {
          TrimmerLog.dumpException(ex1);
        }
        numberRetry--;
      }
      catch (java.rmi.NotBoundException ex) {
        //never mind
        numberRetry = 0;
      }
      catch (java.net.MalformedURLException ex) {
        TrimmerLog.dumpException(ex);
        TrimmerLog.errorMsg("Invalid server property:"+
          BINDING_NAME_PROPERTY+
          "reverting to defaults:" +
          DEFAULT_BINDING_NAME);
        // This changes the JVM-wide system property. numberRetry is left unchanged, so the loop
        // retries at once with the default name and no sleep.
        System.getProperties().put(BINDING_NAME_PROPERTY, DEFAULT_BINDING_NAME);
      }
    }
    while (numberRetry > 0);

    // Only a failed startLocalRegistry leaves this negative. A missing binding or a second failed
    // lookup returns null.
    if (numberRetry < 0) {
      //the registry could neither be reached nor started
      throw new CommunicationException(
        "Impossible to connect to RMI registry at URL:"+ getBindingUrl() +
        " to register RMI server API");
    }

    return registryObject;
  }

 /** start a local RMI registry at port rmiRegistryPort if the RMI registry host specified by property rmiRegistryHost is not remote.
  * @throws java.rmi.RemoteException if problem to create the registry
  * @throws calrevik.server.communication.CommunicationException if the registry host is remote
  */
  private void startLocalRegistry()
    throws java.rmi.RemoteException, CommunicationException {
    String requestedRegistryHost = System.getProperty("calrevik.server.rmi.registryHost");
    if (requestedRegistryHost != null) {
      requestedRegistryHost = requestedRegistryHost.trim();
    }

    int loop_home = 0; //0 means registry located elsewhere, 1 means on this pc
    try {
      if (requestedRegistryHost == null) {
        loop_home = 1;
      }
      else {
        //check that the requested host is one of the local addresses
          InetAddress requested= InetAddress.getByName(requestedRegistryHost);

          // Only addresses that the local host name resolves to count as local. A loopback address
          // matches only if the host name resolves to it.
          InetAddress[] addresses = Inet6Address.getAllByName(
            Inet6Address.getLocalHost().getHostName());
          for (int i = 0; i < addresses.length; i++) {
            if (addresses[i].equals(requested)) {
              loop_home = 1;
            }
          }
          if (loop_home == 0) {
            throw new CommunicationException(
              "The specified RMI registry is remote. It can't be reached and" +
              " should be started by the adminisytrator. Requested registry:" +
              requestedRegistryHost);
          }
      }
    }
    //the registry is created anyway when the host can't be resolved
    catch (java.net.UnknownHostException ex) {
      TrimmerLog.errorMsg("unable to resolve rmi registry requested hostname. Caught:"+ex);
    }


    //create registry if need be
    LocateRegistry.createRegistry(
      Integer.getInteger("calrevik.server.rmi.registryPort",
                         1099).intValue());
  }

  /**
  * bind name from the server settings
  * @return  string to bind local server, a default name is use if there is none on server settings
  */
  private String getBindingName(){
    // The property is trimmed, so surrounding spaces in the server settings do not enter the URL.
    return System.getProperty(BINDING_NAME_PROPERTY,DEFAULT_BINDING_NAME).trim();
  }
//-------------------------------------------------------
// utility for login service
//-------------------------------------------------------
 /**
  * throw a LoginException setting the type on the basis of the reason sent
  * inside the HttpStatusException
  */
  private void throwLoginRefused(HttpStatusException ex, String account)
    throws LoginException {
    int cause = 4;
    String reason = null;
    // HTTP 407 maps to 5, 403 to 1, 406 to 3, 404 to 2, and 500 and every other status to 4. Only
    // 407 carries the reason text.
    switch (ex.getReasonId()) {
      case 407:
        cause = 5;
        reason = ex.getReasonText();
        break;
      case 403:
        cause = 1;
        break;
      case 500:
        cause = 4;
        break;
      case 406:
        cause = 3;
        break;
      case 404:
        cause = 2;
        break;
    }
    LoginException exp = new LoginException("Login refused for account:" + account +
      ". Init cause:" + ex.toString(), cause, reason);
    // The stack trace is copied so the log shows where the refusal arose, not this method.
    exp.setStackTrace(ex.getStackTrace()); //copy the stack trace for debugging
    // This method never returns normally; the login methods rely on that.
    throw exp;
  }

 /**
  * Create, bind and register a RmiSession with the parameters given.
  */
  private RmiSession createSession(RmiSurrogate surrogate,
                                   String account, String client)
    throws LoginException {

    RmiSessionImpl session = null;
    try {
      // Any failure to build the session turns into a LoginException with cause 4.
      session = new RmiSessionImpl(surrogate);
    }
    catch (java.rmi.RemoteException ex) {
      TrimmerLog.dumpException(ex);
      throw new LoginException(
        "Login refused for account:" + account, 4);
    }
    catch (RmiConfigurationException ex) {
      TrimmerLog.dumpException(ex);
      throw new LoginException(
        "RMI Configuration exception while login:" + account,
          4);
    }

    //bind and register
    surrogate.bindSession(session, client);
    //register surrogate into hashmap table
    this.sessions.put(session, surrogate);
    this.communicator.removeClient(surrogate);

    return session;
  }
  /** Update the domains configuration date to keep track of changing domains configuration.
   @see Job
  */
  public void execute(){
    // Read back by getDomainsTimeStamp. The constructor sets the same value at start-up.
    this.domainsTimeStamp=System.currentTimeMillis();
  }

}
