/*
 * Client-side proxy for the RmiApi remote interface. Each interface method packs its arguments
 * into an Object array, boxing primitives, and passes them to the RemoteRef supplied at
 * construction together with a cached Method object and a fixed long identifier; the RemoteRef
 * carries the call to the remote object and returns its result. The static initializer resolves
 * every Method once, by name and exact parameter types, so all instances share these handles and
 * the class cannot be initialised if RmiApi stops declaring one of them. Results are cast back to
 * each method's declared return type. Every method uses the same exception filter: runtime
 * exceptions, RemoteException and the checked exceptions that the interface method declares pass
 * through unchanged, and any other checked exception is wrapped in UnexpectedException. Calls that
 * act for a user take an RmiSession, which is the type the login overloads return.
 */
package calrevik.server.communication.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import calrevik.client.QueryControl;
import calrevik.data.AccountSettings;
import calrevik.data.BackendSettings;
import calrevik.data.BackendSettingsMap;
import calrevik.data.Credential;
import calrevik.data.DomainConfig;
import calrevik.data.EmbeddedObjectReference;
import calrevik.data.Query;
import calrevik.rmiapi.ChangePwdException;
import calrevik.rmiapi.LoginException;
import calrevik.rmiapi.RmiApi;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiEmbeddedObjReceiver;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.rmiapi.RmiSession;
import calrevik.util.ResourceManager;

/**
 * Stub class for remote objects.
 */

public final class RmiApiImpl_Stub
    extends RemoteStub
    implements RmiApi, Remote
{
    /**
     * Stubs are serializable through RemoteStub, so this fixed value keeps serialized stubs
     * compatible between builds that agree on it.
     */
    private static final long serialVersionUID = 2;

    /**
     * Reflective handles for the RmiApi methods, one per remote operation. The numeric suffix only
     * keeps overloaded names apart and gives the order in which they are resolved. They are static
     * so the lookup happens once per class load instead of once per call, and every instance
     * passes the same Method object to RemoteRef.invoke.
     */
    private static Method $method_changeAccountPassword_0;
    private static Method $method_deleteStoredQuery_1;
    private static Method $method_getAccountSettings_2;
    private static Method $method_getAuthCookie_3;
    private static Method $method_getClientProperties_4;
    private static Method $method_getClientProperty_5;
    private static Method $method_getDomainHierarchy_6;
    private static Method $method_getDomainsTimeStamp_7;
    /**
     * Four getEmbeddedObject overloads are told apart only by their parameter lists: 8 and 10 take
     * a user and a password, 9 and 11 take a session, and 8 and 9 also take BackendSettings.
     */
    private static Method $method_getEmbeddedObject_8;
    private static Method $method_getEmbeddedObject_9;
    private static Method $method_getEmbeddedObject_10;
    private static Method $method_getEmbeddedObject_11;
    private static Method $method_getResourceManager_12;
    private static Method $method_listStoredQueryIds_13;
    private static Method $method_listStoredQueryInfos_14;
    private static Method $method_loadStoredQueries_15;
    private static Method $method_loadStoredQuery_16;
    /**
     * Three login overloads take these arguments: user, password, domain and a flag; user,
     * password and a flag; or a Credential, a domain and a flag.
     */
    private static Method $method_login_17;
    private static Method $method_login_18;
    private static Method $method_login_19;
    private static Method $method_logout_20;
    private static Method $method_prepareLogout_21;
    private static Method $method_saveStoredQuery_22;
    /**
     * Two search overloads; 23 also takes a BackendSettingsMap between the query and the receiver.
     */
    private static Method $method_search_23;
    private static Method $method_search_24;
    private static Method $method_setAccountSettings_25;
    private static Method $method_shutdownServer_26;
    private static Method $method_stopSearch_27;
    
    /**
     * Runs once, when the class is initialised and before any stub method can run, so the Method
     * fields are never null inside the methods below.
     */
    static 
    {
        try 
        {
            // getMethod matches the exact parameter types in order, so each Class array must
            // mirror the RmiApi signature. Reordering the array or changing a type makes the
            // lookup throw NoSuchMethodException.
            $method_changeAccountPassword_0 = RmiApi.class.getMethod("changeAccountPassword", 
                new Class[] {java.lang.String.class, java.lang.String.class, RmiSession.class}); 
            // Long.TYPE is the Class of primitive long. Long.class names the wrapper type, so it
            // would not match a long parameter and the lookup would fail.
            $method_deleteStoredQuery_1 = RmiApi.class.getMethod("deleteStoredQuery", 
                new Class[] {Long.TYPE, RmiSession.class}); 
            $method_getAccountSettings_2 = RmiApi.class.getMethod("getAccountSettings", 
                new Class[] {RmiSession.class}); 
            $method_getAuthCookie_3 = RmiApi.class.getMethod("getAuthCookie",
                new Class[] {RmiSession.class}); 
            // An empty Class array selects the overload that takes no arguments.
            $method_getClientProperties_4 = RmiApi.class.getMethod("getClientProperties", 
                new Class[]{ });
            $method_getClientProperty_5 = RmiApi.class.getMethod("getClientProperty", 
                new Class[] {java.lang.String.class});
            $method_getDomainHierarchy_6 = RmiApi.class.getMethod("getDomainHierarchy", 
                new Class[] {});
            $method_getDomainsTimeStamp_7 = RmiApi.class.getMethod("getDomainsTimeStamp", 
                new Class[] {});
            // Both String parameters are listed after the receiver, in the same order as the user
            // and password arguments the stub later sends.
            $method_getEmbeddedObject_8 = RmiApi.class.getMethod("getEmbeddedObject", 
                new Class[] {EmbeddedObjectReference.class, BackendSettings.class, 
                                RmiEmbeddedObjReceiver.class, java.lang.String.class, java.lang.String.class}); 
            $method_getEmbeddedObject_9 = RmiApi.class.getMethod("getEmbeddedObject", 
                new Class[] {EmbeddedObjectReference.class, BackendSettings.class, 
                                RmiEmbeddedObjReceiver.class, RmiSession.class});
            $method_getEmbeddedObject_10 = RmiApi.class.getMethod("getEmbeddedObject", 
                new Class[] {EmbeddedObjectReference.class, RmiEmbeddedObjReceiver.class, 
                                java.lang.String.class, java.lang.String.class}); 
            $method_getEmbeddedObject_11 = RmiApi.class.getMethod("getEmbeddedObject", 
                new Class[] {EmbeddedObjectReference.class, RmiEmbeddedObjReceiver.class, RmiSession.class});
            $method_getResourceManager_12 = RmiApi.class.getMethod("getResourceManager", 
                new Class[]{java.util.Locale.class}); 
            $method_listStoredQueryIds_13 = RmiApi.class.getMethod("listStoredQueryIds", 
                new Class[]{RmiSession.class});
            $method_listStoredQueryInfos_14 = RmiApi.class.getMethod("listStoredQueryInfos", 
                new Class[]{RmiSession.class});
            // new long[0].getClass() yields the Class for long[], which matches the array
            // parameter of loadStoredQueries.
            $method_loadStoredQueries_15 = RmiApi.class.getMethod("loadStoredQueries",
                new Class[] {new long[0].getClass(), RmiResultReceiver.class, RmiSession.class});
            $method_loadStoredQuery_16 = RmiApi.class.getMethod("loadStoredQuery",
                new Class[]{Long.TYPE, RmiResultReceiver.class, RmiSession.class});
            // Boolean.TYPE matches the primitive boolean last parameter; Boolean.class would miss
            // it.
            $method_login_17 = RmiApi.class.getMethod("login", 
                new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class, 
                                Boolean.TYPE}); 
            $method_login_18 = RmiApi.class.getMethod("login", 
                new Class[] {java.lang.String.class, java.lang.String.class, Boolean.TYPE}); 
            $method_login_19 = RmiApi.class.getMethod("login", 
                new Class[] {calrevik.data.Credential.class, java.lang.String.class, Boolean.TYPE}); 
            $method_logout_20 = RmiApi.class.getMethod("logout",
                new Class[] {RmiSession.class}); 
            $method_prepareLogout_21 = RmiApi.class.getMethod("prepareLogout",
                new Class[]{RmiSession.class});
            $method_saveStoredQuery_22 = RmiApi.class.getMethod("saveStoredQuery",
                new Class[]{QueryControl.class, RmiSession.class});
            $method_search_23 = RmiApi.class.getMethod("search", 
                new Class[] {Query.class, BackendSettingsMap.class, 
                                RmiResultReceiver.class, Boolean.TYPE, RmiSession.class});
            $method_search_24 = RmiApi.class.getMethod("search", 
                new Class[] {Query.class, RmiResultReceiver.class, Boolean.TYPE, 
                                RmiSession.class});
            $method_setAccountSettings_25 = RmiApi.class.getMethod("setAccountSettings",
                new Class[]{AccountSettings.class, RmiSession.class});
            $method_shutdownServer_26 = RmiApi.class.getMethod("shutdownServer",
                new Class[]{java.lang.String.class});
            $method_stopSearch_27 = RmiApi.class.getMethod("stopSearch",
                new Class[]{Long.TYPE, RmiSession.class});
        } 
        catch (NoSuchMethodException e) 
        {
            // NoSuchMethodError is an Error, so it leaves the static initializer without being
            // wrapped. The class is then marked unusable, and later attempts to use it fail with
            // NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * Receives the reference to the exported remote object. RemoteStub stores it in the inherited
     * field ref, and every method below calls invoke on that field.
     */
    public RmiApiImpl_Stub(RemoteRef ref) 
    {
        super(ref);
    }


    /**
     * Sends both password strings and the session in one remote call. The long passed to invoke
     * identifies the operation to the RMI runtime and stays paired with the Method object from the
     * static block.
     */
    public void changeAccountPassword(java.lang.String oldPassword, 
                                        java.lang.String newPassword, 
                                        RmiSession session) 
        throws RemoteException, ChangePwdException, RmiApiException {
        try 
        {
            ref.invoke(this, $method_changeAccountPassword_0, 
                new Object[] {oldPassword, newPassword, session}, -5882408383207247025L);
        } 
        catch (RuntimeException e) 
        {
            // Unchecked exceptions pass through untouched, including ones the RMI runtime rethrows
            // from the server side.
            throw e;
        } 
        catch (RemoteException e) 
        {
            // This clause must come before the final Exception clause; otherwise transport
            // failures would be wrapped again.
            throw e;
        } 
        catch (ChangePwdException e) 
        {
            // ChangePwdException and RmiApiException are declared by the interface method, so
            // callers receive them exactly as thrown.
            throw e;
        } 
        catch (RmiApiException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            // Only checked exceptions that changeAccountPassword does not declare reach this
            // clause. UnexpectedException extends RemoteException, so callers still get a
            // RemoteException, with the original exception as its cause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void deleteStoredQuery(long queryId, 
                                    RmiSession session) 
        throws RemoteException, RmiApiException {
        try 
        {
            // The primitive id is boxed because invoke takes an Object array; the Method's long
            // parameter type tells the receiving side how to unbox it.
            ref.invoke(this, $method_deleteStoredQuery_1, 
                new Object[] {new Long(queryId), session}, 6730341702319147603L);
        } 
        catch (RuntimeException e) 
        {
            throw e;
        } 
        catch (RemoteException e) 
        {
            throw e;
        } 
        
        catch (RmiApiException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public AccountSettings getAccountSettings(RmiSession session) 
                                                throws RemoteException, RmiApiException
    {
         try 
         {
            // invoke returns Object, which is cast to AccountSettings. A reply of another type
            // would raise ClassCastException, and the RuntimeException clause passes that on.
            return (AccountSettings) ref.invoke(this, $method_getAccountSettings_2,
                    new Object[] { session }, -1826683739760328503L);
         } 
         catch (RuntimeException e) 
         {
            throw e;
         } 
         catch (RemoteException e) 
         {
            throw e;
         } 
         catch (RmiApiException e) 
         {
            throw e;
         } 
         catch (Exception e) 
         {
            throw new UnexpectedException("undeclared checked exception", e);
         }
         
    }
    public String getAuthCookie(RmiSession session) 
        throws RemoteException, RmiApiException 
    {
        try 
        {
            // The reply is cast to String. Only RemoteException and RmiApiException are declared,
            // so any other checked failure arrives as UnexpectedException.
            return (String) ref.invoke(this, $method_getAuthCookie_3,
                new Object[] {session}, -1915138827281598578L);
        } 
        catch (RuntimeException e) 
        {
            throw e;
        } 
        catch (RemoteException e) 
        {
            throw e;
        } 
        catch (RmiApiException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Properties getClientProperties() throws RemoteException 
    {
        try 
        {
            // The method takes no arguments, so null is passed as the argument array instead of an
            // empty array.
            return (Properties) ref.invoke(this, $method_getClientProperties_4, null, -2552357731591556548L);
        } 
        catch (RuntimeException e) 
        {
            // getClientProperties declares only RemoteException, so it has no clause for
            // application exceptions.
            throw e;
        } 
        catch (RemoteException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getClientProperty(String key) 
        throws RemoteException {
        try 
        {
            // The key is forwarded as given; the stub does no checking, so a null key is sent as
            // null.
            return (String) ref.invoke(this, $method_getClientProperty_5, 
                new Object[] {key}, -8135800127843881273L);
        } 
        catch (RuntimeException e) 
        {
            throw e;
        } 
        catch (RemoteException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public DomainConfig getDomainHierarchy() throws RemoteException {
        try 
        {
            // Like getClientProperties, this call takes no arguments; the reply is cast to
            // DomainConfig.
            return (DomainConfig) ref.invoke(this, $method_getDomainHierarchy_6, null, 9062277870183008988L);
        } 
        catch (RuntimeException e) 
        {
            throw e;
        } 
        catch (RemoteException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public long getDomainsTimeStamp() 
        throws RemoteException 
    {
        try 
        {
            // A primitive long return value comes back from invoke as a Long and is unboxed with
            // longValue.
            return ((Long) ref.invoke(this, $method_getDomainsTimeStamp_7, 
                null, -3367737482227715585L)).longValue();
        } 
        catch (RuntimeException e) 
        {
            throw e;
        } 
        catch (RemoteException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void getEmbeddedObject(EmbeddedObjectReference reference, 
                                    BackendSettings settings, 
                                    RmiEmbeddedObjReceiver receiver, 
                                    java.lang.String user, 
                                    java.lang.String password) 
        throws RemoteException, LoginException, RmiApiException 
    {
        try
        {
            // The argument array follows the Class array of method 8 exactly: reference, settings,
            // receiver, user, password. The stub forwards the receiver without ever calling it.
            ref.invoke(this, $method_getEmbeddedObject_8, 
                    new Object[] {reference, settings, receiver, 
                    user, password}, 8983502520530748184L);
        } 
        catch (RuntimeException e) 
        {
            throw e;
        } 
        catch (RemoteException e) 
        {
            throw e;
        } 
        catch (LoginException e) 
        {
            // Only the overloads that take a user and a password declare LoginException; the
            // session-based overloads have no clause for it.
            throw e;
        } 
        catch (RmiApiException e) 
        {
            throw e;
        } 
        catch (Exception e) 
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void getEmbeddedObject(EmbeddedObjectReference reference, BackendSettings settings, RmiEmbeddedObjReceiver receiver, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // Session-based counterpart of the previous overload, with the user and password
            // replaced by the session. Among application exceptions, it passes on only
            // RmiApiException.
            ref.invoke(this, $method_getEmbeddedObject_9, new Object[] {reference, settings, receiver, session}, 7472528291358779750L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void getEmbeddedObject(EmbeddedObjectReference reference, RmiEmbeddedObjReceiver receiver, String user, String password) throws RemoteException, LoginException, RmiApiException {
        try 
        {
            // This overload takes credentials but no BackendSettings; its array order must match
            // the Class array of method 10.
            ref.invoke(this, $method_getEmbeddedObject_10, 
                new Object[] {reference, receiver, user, password}, -4162451455224257679L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (LoginException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void getEmbeddedObject(EmbeddedObjectReference reference, 
                                    RmiEmbeddedObjReceiver receiver, 
                                    RmiSession session) 
        throws RemoteException, RmiApiException {
        try 
        {
            // The smallest overload sends only the reference, the receiver and the session.
            ref.invoke(this, $method_getEmbeddedObject_11, 
                new Object[] {reference, receiver, session}, -6543121778082704425L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public ResourceManager getResourceManager(Locale locale) throws RemoteException, RmiApiException {
        try {
            // The locale is the only argument, and the reply is cast to ResourceManager.
            return (ResourceManager) ref.invoke(this, $method_getResourceManager_12, new Object[] {locale}, 9114352782344679411L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public long[] listStoredQueryIds(RmiSession session) throws RemoteException, RmiApiException {
        try {
            // The reply is cast straight to long[]. Primitive arrays are objects, so no unboxing
            // is needed.
            return (long[]) ref.invoke(this, $method_listStoredQueryIds_13, new Object[] {session}, -8246839598081419880L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public HashMap listStoredQueryInfos(RmiSession session) throws RemoteException, RmiApiException {
        try {
            // The reply is cast to a HashMap without type parameters, so its keys and values have
            // whatever types the server put into it.
            return (HashMap) ref.invoke(this, $method_listStoredQueryInfos_14, new Object[] {session}, -6947034985889483264L);
        
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void loadStoredQueries(long[] queryIds, RmiResultReceiver receiver, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // The id array goes in as one element of the argument array, not spread out, matching
            // the single long[] parameter.
            ref.invoke(this, $method_loadStoredQueries_15, new Object[] {queryIds, receiver, session}, 7986342418878344711L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } 
         
        catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void loadStoredQuery(long queryId, RmiResultReceiver receiver, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // The single id is boxed to Long, the same way deleteStoredQuery boxes its id.
            ref.invoke(this, $method_loadStoredQuery_16, new Object[] {new Long(queryId), receiver, session}, 8728576613493376337L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        }
        catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public RmiSession login(String user, String password, String domain, boolean force) throws RemoteException, LoginException {
        try {
            // Returns the RmiSession that the session-taking methods expect. The flag is boxed to
            // Boolean so it fits into the argument array.
            return (RmiSession) ref.invoke(this, $method_login_17, new Object[] {user, password, domain, new Boolean(force)}, 1902147022036046760L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public RmiSession login(String user, String password, boolean force) throws RemoteException, LoginException {
        try {
            // Same as the previous login overload but without the domain argument, so it is bound
            // to its own Method and identifier.
            return (RmiSession) ref.invoke(this, $method_login_18, new Object[] {user, password, new Boolean(force)}, 2665077451845147630L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public RmiSession login(Credential credential, String domain, boolean force) throws RemoteException, LoginException {
        try {
            // Takes a Credential object in place of the user and password strings.
            return (RmiSession) ref.invoke(this, $method_login_19, new Object[] {credential, domain, new Boolean(force)}, 6293854353782348221L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void logout(RmiSession session) throws RemoteException, RmiApiException {
        try {
            // Sends only the session. The method is void, so whatever invoke returns is discarded.
            ref.invoke(this, $method_logout_20, new Object[] {session}, 4092359415038927895L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } 
        catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void prepareLogout(RmiSession session) throws RemoteException, RmiApiException {
        try {
            // Has the same shape as logout but is bound to method 21 and its own identifier, so
            // the two calls reach different remote methods.
            ref.invoke(this, $method_prepareLogout_21, new Object[] {session}, -2071569187190060009L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void saveStoredQuery(QueryControl control, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // The QueryControl and the session are sent in that order, matching the Class array of
            // method 22.
            ref.invoke(this, $method_saveStoredQuery_22, new Object[] {control, session}, 6568658054341959854L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } 

        catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void search(Query query, BackendSettingsMap settingsMap, RmiResultReceiver receiver, boolean flag, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // The boolean flag is boxed in the fourth position, between the receiver and the
            // session, matching the Class array of method 23.
            ref.invoke(this, $method_search_23, new Object[] {query, settingsMap, receiver, new Boolean(flag), session}, 4032390437729448147L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void search(Query query, RmiResultReceiver receiver, boolean flag, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // Same as the previous search overload but without the BackendSettingsMap, so the flag
            // moves to the third position.
            ref.invoke(this, $method_search_24, new Object[] {query, receiver, new Boolean(flag), session}, 1380775947596523011L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setAccountSettings(AccountSettings settings, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // Sends the settings object followed by the session; nothing is returned.
            ref.invoke(this, $method_setAccountSettings_25, new Object[] {settings, session}, -6433934859031102711L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void shutdownServer(String password) throws RemoteException, RmiApiException {
        try {
            // Takes no session, only the string argument, and declares RmiApiException as its only
            // application exception.
            ref.invoke(this, $method_shutdownServer_26, new Object[] {password}, -6588700288291105142L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } 
        catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void stopSearch(long searchId, RmiSession session) throws RemoteException, RmiApiException {
        try {
            // The search id is boxed to Long, like the stored query ids, before being sent with
            // the session.
            ref.invoke(this, $method_stopSearch_27, new Object[] {new Long(searchId), session}, 3897022951820014450L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (RmiApiException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
