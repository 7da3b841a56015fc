package calrevik.client;

import java.io.IOException;
import java.util.Properties;

import calrevik.data.AccountSettings;
import calrevik.ui.QueryIcon;
import calrevik.ui.Calrevik;

/**
 * The TrimClient interface.
 * It describes what should be the Client to interface with the UI.
 */
public interface TrimClient {
    /**
     *  This constant defines the HTTP success return code.
     */
    int HTTP_OK = 200;
    /**
     * Standard HTTP status code values. Like all interface fields, they are implicitly public
     * static final.
     */
    int HTTP_ACCEPTED = 202;
    int HTTP_FORBIDDEN = 403;
    int HTTP_NOT_FOUND = 404;
    int HTTP_METHOD_NOT_ALLOWED = 405;
    int HTTP_NOT_ACCEPTABLE = 406;
    int HTTP_CONFLICT = 409;
    int HTTP_INTERNAL_ERROR = 500;
    /**
     * This is a property key name, not a value.
     */
    String BACKGROUND_SAVING_PERIOD_KEY =
        "calrevik.backgroundSavingPeriod";
    /**
     * This is also a key name, used to look up a property.
     */
    String SERVER_OWNER_URL_KEY = "calrevik.serverOwnerUrl";

    /**
     * Connects to a server.
     * @param urlPortion the URL for the server
     * @param password the password for this user
     * @param fastConnect the connection mode
     * @param parameters the initialization parameters from the final UI
     * @return a value indicating the result of the connection
     */
    int connect(String urlPortion, String password, boolean fastConnect,
        Properties parameters) throws IOException;

    /**
     * Attaches a new calrevik UI to the client.
     * @param ui the UI to use to display the query
     * @return <code>true</code> if everything worked
     */
    boolean attachWindow(Calrevik ui);

    /**
     * Creates a new QueryControl entrusted to control a Query.
     */
    QueryControl createQueryControl(QueryIcon control);

    /**
     * Attaches a new QueryIcon to a QueryControl to send data to the right 
     * calrevik UI.
     */
    QueryControl reattachQueryIcon(QueryControl control, QueryIcon newUi);

    /**
     * Removes the given <code>QueryControl</code> from this client.
     * @param control the control to remove
     * @return <code>true</code> if it's ok, <code>false</code> if an error
     * happened
     */
    boolean removeQueryControl(QueryControl control);

    /**
     * Pauses a query.
     * @param control the QueryControl to pause
     * @return <code>true</code> if the query was paused
     */
    boolean pauseQuery(QueryControl control);

    /**
     * Resumes a query.
     */
    boolean resumeQuery(QueryControl control);

    /**
     * States if this client is currently connected
     */
    boolean isConnected();

    /**
     * Disconnect the client from the server.
     */
    void disconnect();

    /**
     * States if this client knows a user and can log in the server.
     */
    boolean isLoggedIn();

    /**
     * Reset this client with default values.
     */
    void reset();

    /**
     * Close this client. It means there are no more awaited user
     * interactions.
     */
    void close();

    /**
     * The server of this client.
     * @return the URL of the server for this client
     */
    String getServerUrl();

    /**
     * Looks if this client has still queries that may receive results.
     */
    boolean hasPendingQueries();

    /**
     * Retrieves the settings of the current user account.
     *
     * @return a bean containing the settings.
     */
    AccountSettings getAccountSettings();

    /**
     * Refreshes the settings of the current user account.
     *
     * @throws ClientException in case of error fetching the settings.
     */
    public void refreshSettings() throws ClientException;

    /**
     * Failures are reported as ClientException, whereas connect throws IOException.
     */
    boolean login(String password, String applicationUID)
        throws ClientException;
}
