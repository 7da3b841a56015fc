package calrevik.rmiapi;

/**
 * Thrown when the server refuses a login. The reason id maps the status of
 * the server: 1 bad credential (403), 2 session exists or outdated lock (404),
 * 3 licence (406), 4 internal error (500 and any other), 5 the account is
 * locked by another server (407), whose RMI API URL is then given by
 * {@link #getServerOwnerUrl()}.
 */
public class LoginException extends Exception {
    private int reasonId;

    private String serverOwnerUrl;

    public LoginException(String message, int reasonId) {
        this(message, reasonId, null);
    }

    public LoginException(String message, int reasonId, String serverOwnerUrl) {
        super(message);
        this.reasonId = reasonId;
        this.serverOwnerUrl = serverOwnerUrl;
    }

    public int getReasonId() {
        return reasonId;
    }

    /**
     * @return the URL of the RMI API of the server owning the account, set
     * with the reason 5 only
     */
    public String getServerOwnerUrl() {
        return serverOwnerUrl;
    }
}
