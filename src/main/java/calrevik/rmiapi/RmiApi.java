/*
 * Defines the remote contract between a client and the server: a login call (by user and password,
 * cookie or credential) returns the RmiSession that nearly every later call takes. Results never
 * come back as return values of search or of the stored-query loads; the server pushes them into
 * the RmiResultReceiver the client passes, usually an exported RmiResultReceiverProxy. Embedded
 * objects are pushed the same way, into an RmiEmbeddedObjReceiver. Callers must handle two failure
 * kinds apart: RemoteException for transport problems and RmiApiException, an IOException, for
 * refusals such as a stale session.
 */
package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;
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
import calrevik.util.ResourceManager;

/**
 * RMI API of the server, bound in the RMI registry (by default under
 * <code>calrevik.RmiApi</code>). A client logs in to get a {@link RmiSession},
 * then searches, fetches embedded objects and manages its stored queries and
 * settings with it.
 */
public interface RmiApi extends Remote {
//-------------------------------------------------------
//  Login
//-------------------------------------------------------
    RmiSession login(String user, String password, String topic, boolean force) throws RemoteException, LoginException;

    /**
     * Logs in with the authentication cookie of an account.
     */
    RmiSession login(String cookie, String topic, boolean force) throws RemoteException, LoginException;

    /**
     * The LoginException reason id tells the client why the login was refused and, for reason 5,
     * which server to retry.
     */
    RmiSession login(Credential credential, String topic, boolean force) throws RemoteException, LoginException;

    /**
     * Call prepareLogout on the same session first; afterwards the session is no longer valid for
     * any call.
     */
    void logout(RmiSession session) throws RemoteException, RmiApiException;

    /**
     * Marks the session as terminated; to be called before {@link #logout}.
     */
    void prepareLogout(RmiSession session) throws RemoteException, RmiApiException;

    /**
     * Failures arrive as ChangePwdException, whose reason is 1 for a wrong old password or
     * database trouble and 3 for missing rights.
     */
    void changeAccountPassword(String oldPassword, String newPassword, RmiSession session)
        throws RemoteException, ChangePwdException, RmiApiException;

//-------------------------------------------------------
//  Server settings
//-------------------------------------------------------
    DomainConfig getDomainHierarchy() throws RemoteException;

    /**
     * @return the time of the last update of the domains configuration
     */
    long getDomainsTimeStamp() throws RemoteException;

    /**
     * Resources for the given locale; no session is needed.
     */
    ResourceManager getResourceManager(Locale locale) throws RemoteException, RmiApiException;

    /**
     * All client properties at once, where getClientProperty below reads a single key.
     */
    Properties getClientProperties() throws RemoteException;

    String getClientProperty(String key) throws RemoteException;

    /**
     * Takes a password instead of a session, so it can be called without logging in.
     */
    void shutdownServer(String password) throws RemoteException, RmiApiException;

//-------------------------------------------------------
//  Search
//-------------------------------------------------------
    void search(Query query, RmiResultReceiver receiver, boolean parsePage, RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Same as the search above, but with explicit settings per backend for this query.
     */
    void search(Query query, BackendSettingsMap backendsMap, RmiResultReceiver receiver, boolean parsePage,
        RmiSession session) throws RemoteException, RmiApiException;

    /**
     * The id is the one the receiver's callbacks carry for the query.
     */
    void stopSearch(long queryId, RmiSession session) throws RemoteException, RmiApiException;

//-------------------------------------------------------
//  Embedded objects
//-------------------------------------------------------
    void getEmbeddedObject(EmbeddedObjectReference reference, RmiEmbeddedObjReceiver receiver, RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Variant taking explicit backend settings; the content reaches the receiver through the
     * RmiEmbeddedObjDataStream that its initObjectTransmission returns.
     */
    void getEmbeddedObject(EmbeddedObjectReference reference, BackendSettings settings,
        RmiEmbeddedObjReceiver receiver, RmiSession session) throws RemoteException, RmiApiException;

    /**
     * Authenticates with user and password inside the call instead of using a session, hence the
     * LoginException.
     */
    void getEmbeddedObject(EmbeddedObjectReference reference, RmiEmbeddedObjReceiver receiver, String user,
        String password) throws RemoteException, LoginException, RmiApiException;

    void getEmbeddedObject(EmbeddedObjectReference reference, BackendSettings settings,
        RmiEmbeddedObjReceiver receiver, String user, String password)
        throws RemoteException, LoginException, RmiApiException;

//-------------------------------------------------------
//  Account settings
//-------------------------------------------------------
    AccountSettings getAccountSettings(RmiSession session) throws RemoteException, RmiApiException;

    /**
     * Replaces the settings read by getAccountSettings.
     */
    void setAccountSettings(AccountSettings settings, RmiSession session) throws RemoteException, RmiApiException;

    /**
     * Returns the cookie that the cookie form of login accepts.
     */
    String getAuthCookie(RmiSession session) throws RemoteException, RmiApiException;

//-------------------------------------------------------
//  Stored queries
//-------------------------------------------------------
    HashMap listStoredQueryInfos(RmiSession session) throws RemoteException, RmiApiException;

    /**
     * These ids are what loadStoredQueries, loadStoredQuery and deleteStoredQuery take.
     */
    long[] listStoredQueryIds(RmiSession session) throws RemoteException, RmiApiException;

    /**
     * Loads several stored queries at once; they reach the receiver, whose queryRestored callback
     * carries a QueryControl.
     */
    void loadStoredQueries(long[] queryIds, RmiResultReceiver receiver, RmiSession session)
        throws RemoteException, RmiApiException;

    void loadStoredQuery(long queryId, RmiResultReceiver receiver, RmiSession session)
        throws RemoteException, RmiApiException;

    /**
     * Takes a QueryControl, the same type that queryRestored delivers.
     */
    void saveStoredQuery(QueryControl control, RmiSession session) throws RemoteException, RmiApiException;

    void deleteStoredQuery(long queryId, RmiSession session) throws RemoteException, RmiApiException;
}
