package calrevik.client;

import calrevik.data.AccountSettings;

/**
 * An object to wrap the settings for an account and the
 * status of the connection to the attached server.
 */
class DoConnectResult {
    /** The status of the operation, HTTP status */
    protected int status;

    /** Settings of account */
    protected AccountSettings settings = null;

    /** Account uid */
    protected long clientUid;

    /** Query counter */
    protected long queryCounter;

    /** Maximum number of queries */
    protected int maxQueries;

    /**
     * Clerk treats zero or less as no limit on active queries.
     */
    public int getMaxQueries() {
        return this.maxQueries;
    }

    public void setMaxQueries(int maxQueries) {
        this.maxQueries = maxQueries;
    }

    /**
     * Clerk reads the counter, uid and limit only on a first connect, not on a reconnect.
     */
    public long getQueryCounter() {
        return this.queryCounter;
    }

    public void setQueryCounter(long queryCounter) {
        this.queryCounter = queryCounter;
    }

    public long getClientUid() {
        return this.clientUid;
    }

    public void setClientUid(long clientUid) {
        this.clientUid = clientUid;
    }

    public AccountSettings getSettings() {
        return this.settings;
    }

    public void setSettings(AccountSettings settings) {
        this.settings = settings;
    }

    /**
     * @return Returns the status.
     */
    public int getStatus() {
        // Clerk accepts 200 (owner) or 202 (non-owner) as success; any other value leaves its
        // state unchanged.
        return this.status;
    }

    /**
     * @param status
     *            The status to set.
     */
    public void setStatus(int status) {
        this.status = status;
    }

}
