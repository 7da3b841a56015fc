package calrevik.server.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import calrevik.data.QueryImpl;
import calrevik.server.security.CryptoKeys;
import calrevik.server.security.PermissionException;

/**
 * An SQL implementation of a persistent user data store.
 *
 * @see     JdbcConnector
 */
public class SqlAccountStorage implements UserDataStore {

    /** The SQL database manager this data store is built upon. */
    protected JdbcConnector databaseManager;
    /** The name of the table that stores the user accounts. */
    protected static final String ACCOUNTS_TABLE = "Accounts";
    /** The name of the index for the accounts table. */
    protected static final String ACCOUNTS_INDEX = "AccountsIndex";
    /** The name of the table that stores the queries. */
    protected static final String QUERIES_TABLE = "Queries";
    /** The name of the index on the query identifiers of the queries table. */
    protected static final String QUERIES_INDEX = "QueriesIndex";
    /** The name of the index on the account identifiers of the queries table. */
    protected static final String ACCOUNT_QUERIES_INDEX = "AccountQueriesIndex";
    /** The column that holds the account identifier. */
    protected static final String ACCOUNT_ID_COLUMN = "AccountId";
    /** The column that tells whether an account is shared. */
    protected static final String SHARED_COLUMN = "Shared";
    /** The column that holds the encrypted account settings. */
    protected static final String SERIALIZED_SETTINGS_COLUMN = "SerializedSettings";
    /** The column that holds the serialized account lock. */
    protected static final String SERIALIZED_LOCK_COLUMN = "SerializedLock";
    /** The column that holds the authentication provider identifier. */
    protected static final String PROVIDER_ID_COLUMN = "ProviderId";
    /** The column that holds the authentication provider key. */
    protected static final String AUTH_PROVIDER_KEY_COLUMN = "AuthProviderKey";
    /** The column that holds the query identifier. */
    protected static final String QUERY_ID_COLUMN = "QueryId";
    /** The column that holds the serialized query information. */
    protected static final String QUERY_INFO_COLUMN = "QueryInfo";
    /** The column that tells whether a query is scheduled. */
    protected static final String SCHEDULED_COLUMN = "Scheduled";
    /** The column that holds the scheduled date of a query. */
    protected static final String SCHEDULED_DATE_COLUMN = "ScheduledDate";
    /** The column that holds the serialized query. */
    protected static final String SERIALIZED_QUERY_COLUMN = "SerializedQuery";

    /**
     * Initializes the sql backend in order to be able to manage user accounts
     * and their respective data.
     * @param   databaseManager
     *              the {@link JdbcConnector} to use in order
     *              to establish the connection with the data repository where
     *              information about the user accounts will be kept.
     */
    public SqlAccountStorage(JdbcConnector databaseManager) {
        // No connection is opened here. The first method call fetches it from the manager.
        this.databaseManager = databaseManager;
    }

    public void beginTransaction() throws AccountException {
        Connection dbConnection = databaseManager.getConnection();
        if (dbConnection == null) {
            throw new AccountException("Unable to connect with database " +
                "manager,");
        }

        DatabaseUpgrader dbu =
            new DatabaseUpgrader(databaseManager, this);
        // Refuses to run against a schema without the QueryInfo column, because every query read
        // and write in this class names that column.
        if (!dbu.hasQueryInfoColumn()) {
            throw new AccountException("Wrong table format, upgrade the " +
                "database using aOAccountManager.bat -upgrade.");
        }

        // Every database access locks the shared connection, so statements from different threads
        // never interleave on it.
        synchronized (dbConnection) {
            try {
                // (Re)create the accounts index if necessary.
                if (!hasIndexOnColumn(dbConnection, ACCOUNTS_TABLE,
                    ACCOUNT_ID_COLUMN)) {
                    createIndex(dbConnection, ACCOUNTS_INDEX, ACCOUNTS_TABLE,
                        ACCOUNT_ID_COLUMN);
                }
                // (Re)create the queries index if necessary (if the primary
                // key is not indexed).
                if (!hasIndexOnColumn(dbConnection, QUERIES_TABLE,
                    QUERY_ID_COLUMN)) {
                    createIndex(dbConnection, QUERIES_INDEX, QUERIES_TABLE,
                        QUERY_ID_COLUMN);
                }
                // (Re)create the queries index if necessary
                if (!hasIndexOnColumn(dbConnection, QUERIES_TABLE,
                    ACCOUNT_ID_COLUMN)) {
                    createIndex(dbConnection, ACCOUNT_QUERIES_INDEX,
                        QUERIES_TABLE, ACCOUNT_ID_COLUMN);
                }
            } catch (SQLException e) {
                throw new AccountException("Unable to validate the " +
                    "structure of the database, " + e.toString(), e);
            }
        }
    }

    public void commitTransaction() throws AccountException {
        Connection dbConnection = databaseManager.getConnection();
        if (dbConnection == null) {
            throw new AccountException("Unable to connect with database " +
                "manager,");
        }

        synchronized (dbConnection) {
            Statement stmt = null;
            try {
                stmt = dbConnection.createStatement();
            } catch (SQLException e) {
                throw new AccountException("Unable to initialize account " +
                    "database: caught " + e.toString(), e);
            }

            // Attempt to delete the tables and indices, ignoring any errors.
            try {
                // The errors from these drops are discarded so that the create steps below still
                // run when a table or index is not there yet.
                stmt.executeUpdate("DROP TABLE " + ACCOUNTS_TABLE);
                stmt.executeUpdate("DROP TABLE " + QUERIES_TABLE);
                stmt.executeUpdate("DROP INDEX " + ACCOUNTS_INDEX);
                stmt.executeUpdate("DROP INDEX " + QUERIES_INDEX);
                stmt.executeUpdate("DROP INDEX " + ACCOUNT_QUERIES_INDEX);
            }
            catch (SQLException e) {}
            // Create the table that will keep the user account data.
            try {
                // Rebuilds both tables from scratch, so every stored account, setting, lock and
                // query is lost. Shared and Scheduled hold 'Y' or 'F' in a CHAR(1). ProviderId and
                // ScheduledDate use the manager's long type, and ScheduledDate holds milliseconds
                // from Date.getTime().
                stmt.execute("CREATE TABLE " + ACCOUNTS_TABLE +
                    " (" + ACCOUNT_ID_COLUMN + " " +
                    databaseManager.getLongTypeLabel() +
                    " " + databaseManager.getPrimaryKeyLabel() + "," +
                    SHARED_COLUMN + " " +
                    "CHAR(1)" + "," + SERIALIZED_LOCK_COLUMN + " " +
                    databaseManager.getBinaryTypeLabel() + " " +
                    databaseManager.getNoCacheLabel() + "," +
                    SERIALIZED_SETTINGS_COLUMN + " " +
                    databaseManager.getBinaryTypeLabel() + " " +
                    databaseManager.getNoCacheLabel() + "," +
                    PROVIDER_ID_COLUMN + " " +
                    databaseManager.getLongTypeLabel() + "," +
                    AUTH_PROVIDER_KEY_COLUMN + " " +
                    databaseManager.getVarCharLabel() + " )");
                // Create the column index if the primary key is not already
                // indexed.
                if (!databaseManager.isPrimaryKeyIndexed())
                    executeCreateIndex(dbConnection, stmt, ACCOUNTS_INDEX,
                        ACCOUNTS_TABLE, ACCOUNT_ID_COLUMN);
            } catch (SQLException e) {
                throw new AccountException("Unable to initialize account " +
                    "database: caught " + e.toString(), e);
            }
            // Create the table that will keep the query information.
            try {
                stmt.execute("CREATE TABLE " + QUERIES_TABLE +
                    "(" + QUERY_ID_COLUMN + " " + databaseManager.getLongTypeLabel() + " " +
                    databaseManager.getPrimaryKeyLabel() + "," +
                    ACCOUNT_ID_COLUMN + " " + databaseManager.getLongTypeLabel() + "," +
                    SCHEDULED_COLUMN + " CHAR(1), " + SCHEDULED_DATE_COLUMN + " " +
                    databaseManager.getLongTypeLabel() + ", " + SERIALIZED_QUERY_COLUMN + " " +
                    databaseManager.getBinaryTypeLabel() + ", " + QUERY_INFO_COLUMN + " " +
                    databaseManager.getBinaryTypeLabel() + " " + databaseManager.getNoCacheLabel() + ")");
                // Create the column indices if the primary key is not already
                // indexed.
                if (!databaseManager.isPrimaryKeyIndexed())
                    executeCreateIndex(dbConnection, stmt, QUERIES_INDEX,
                        QUERIES_TABLE, QUERY_ID_COLUMN);
                // The account column of the queries table is not a key, so this index is always
                // created. It serves the per-account selects and deletes.
                executeCreateIndex(dbConnection, stmt, ACCOUNT_QUERIES_INDEX,
                    QUERIES_TABLE, ACCOUNT_ID_COLUMN);
                stmt.close();
            } catch (SQLException e) {
                throw new AccountException("Unable to initialize account " +
                    "database: caught " + e.toString(), e);
            }
        }
    }

    /**
     * Closes the manager's connection. Later calls depend on getConnection supplying a new one.
     */
    public void close() {
        databaseManager.closeConnection();
    }

    public void saveAccount(long accountId, boolean shared,
        int providerId, String authProviderKey) throws AccountException {
        try {
            // assert
            if (accountExists(databaseManager.getConnection(), accountId)) {
                throw new AccountException("Unable to create specified " +
                    "account #" + accountId +
                    ": it already exists!");
            }

            storeAccount(databaseManager.getConnection(), accountId, shared,
                providerId, authProviderKey);
        } catch (SQLException e) {
            // Every SQL failure resets the manager's connection before being reported, so the next
            // call does not reuse the failed one.
            databaseManager.resetConnection();
            throw new AccountException("Unable to save specified account " +
                "into database: caught:" + e, e);
        }
    }

    /**
     * Deletes the specified account together with its queries.
     */
    public void deleteAccount(long accountId)
        throws AccountException {
        try {
            // assert
            if (!accountExists(databaseManager.getConnection(), accountId)) {
                throw new AccountException("Account has already been " +
                    "deleted");
            }

            deleteAccountRow(databaseManager.getConnection(), accountId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to delete account " +
                "information from database: caught:" + e, e);
        }
    }

    public long[] listAccountIds(boolean includeShared) throws AccountException {
        SQLException firstError = null;
        // Two attempts, resetting the connection after each SQL failure. The exception reported is
        // the first one caught, not the last.
        for (int tries = 0; tries < 2; ++tries) {
            try {
                return listAccountIdRows(databaseManager.getConnection(),
                    includeShared);
            } catch (SQLException e) {
                databaseManager.resetConnection();
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        throw new AccountException("Unable to load account identifiers " +
            "from database: caught:" + firstError, firstError);
    }

    public int getMaxQueries(long accountId)
        throws AccountException {
        try {
            // Returns the account's ProviderId column. A missing account is reported as an SQL
            // error by queryProviderId, so it also resets the connection.
            return queryProviderId(databaseManager.getConnection(),
                accountId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to fetch the " +
                "provider of the account: caught:" + e, e);
        }
    }

    public String getAccountName(long accountId)
        throws AccountException {
        try {
            // Returns the account's AuthProviderKey column. A missing account throws in the same
            // way as in getMaxQueries.
            return queryAuthProviderKey(databaseManager.getConnection(),
                accountId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to fetch the " +
                "authentication key of the account: caught:" + e, e);
        }
    }

    public long findAccountId(int providerId, String authProviderKey)
        throws AccountException {
        // If an error occurs, we will try to do the query one more time
        // before quitting.
        SQLException firstError = null;
        // Makes at most two attempts. An SQL error resets the connection before the second
        // attempt. A lookup that finds nothing is also retried. With the backslash fallback, up to
        // four SELECTs may run before the "not recognized" error is thrown.
        for (int tries = 0; tries < 2; ++tries) {
            try {
                Long id = lookupAccountId(databaseManager.getConnection(),
                    providerId, authProviderKey);
                if (id == null)
                    continue;
                return id.longValue();
            } catch (SQLException e) {
                databaseManager.resetConnection();
                if (firstError == null) {
                    firstError = e;
                }
            }
        }

        // The first SQL error is reported if there was one. The "not recognized" message is used
        // only when both attempts ran and found no match.
        if (firstError == null) {
            throw new AccountException("Authentication credentials not " +
                "recognized (could not find account for provider " +
                providerId + " with authentication key " + authProviderKey);
        } else {
            throw new AccountException("Error while loading user account: [" +
                providerId + ":" + authProviderKey + "],\ncaught:" + firstError,
                firstError);
        }
    }

    public long[] listQueryIds(long accountId)
        throws AccountException {
        try {
            //  assert
            if (!accountExists(databaseManager.getConnection(), accountId)) {
                throw new AccountException("Account does not exist or has been " +
                    "deleted");
            }

            return listQueryIdsForAccount(databaseManager.getConnection(),
                accountId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to load account information " +
                "from database: caught:" + e, e);
        }
    }

    public HashMap listQueryInfos(long accountId)
        throws AccountException {
        try {
            //  assert
            if (!accountExists(databaseManager.getConnection(), accountId)) {
                throw new AccountException("Account does not exist or has been " +
                    "deleted");
            }

            // The account identifier is a long, so it is written into the text directly. The map
            // keys are query identifiers and the values are the raw QueryInfo bytes, which can be
            // null.
            String query = "SELECT " + QUERY_ID_COLUMN + ", " +
                QUERY_INFO_COLUMN + " " + "FROM " + QUERIES_TABLE +
                " WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId;
            return queryQueryInfos(databaseManager.getConnection(), query);
        } catch (SQLException e) {
            e.printStackTrace();
            databaseManager.resetConnection();
            throw new AccountException("Unable to load account information " +
                "from database: caught:" + e, e);
        }
    }

    public byte[] loadQueryBytes(long queryId)
        throws AccountException {
        try {
            return querySerializedQuery(databaseManager.getConnection(),
                queryId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to load specified query from " +
                "database: caught:" + e, e);
        }
    }

    protected byte[] getQueryInfo(long queryId)
        throws AccountException {
        try {
            return queryQueryInfo(databaseManager.getConnection(), queryId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to load specified query info " +
                "from database: caught:" + e, e);
        }
    }

    public void saveQueryData(long queryId, byte[] serializedQuery, byte[] snapshot)
        throws AccountException {
        try {
            storeQuery(databaseManager.getConnection(), queryId, serializedQuery, snapshot);
        } catch (SQLException e) {
            e.printStackTrace();
            databaseManager.resetConnection();
            throw new AccountException("Unable to save specified query into " +
                "database: caught:" + e, e);
        }
    }

    public void deleteQuery(long queryId)
        throws AccountException {
        try {
            // No existence check: deleting an unknown query matches no rows and does not raise an
            // error.
            deleteQueryRow(databaseManager.getConnection(), queryId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to delete specified query from " +
                "database: caught:" + e, e);
        }
    }

    public byte[] loadAccountSettings(long accountId)
        throws AccountException {
        byte[] securedSettings = null;
        try {
            // Both a missing account and an empty settings column end as a null return here. Only
            // a database error or a failed decryption is reported.
            securedSettings =
                queryAccountColumn(databaseManager.getConnection(),
                accountId, SERIALIZED_SETTINGS_COLUMN);
        } catch (AccountException e) {
            // Not a fatal error.
            return null;
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to load specified query from " +
                "database: caught:" + e, e);
        }
        if (securedSettings == null)
            return null;

        // Decrypt.
        try {
            // Decryption failure is reported as corrupted settings. It is not turned into a null
            // return like a missing value.
            return CryptoKeys.decrypt(securedSettings, true);
        } catch (PermissionException e) {
            throw new AccountException("Impossible to load specified account " +
                "settings. They are probably corrupted: caught:" + e, e);
        }
    }

    public void saveAccountSettings(long accountId, byte[] settings)
        throws AccountException {
        try {
            // Settings are always stored encrypted, and loadAccountSettings is the only reader
            // that decrypts them. If no account row matches, the update changes nothing and no
            // error is raised.
            byte[] securedSettings = CryptoKeys.encrypt(settings);
            updateColumn(databaseManager.getConnection(), accountId,
                SERIALIZED_SETTINGS_COLUMN, securedSettings);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to save specified account " +
                "settings into database: caught:" + e, e);
        } catch (PermissionException e) {
            throw new AccountException("Impossible to save specified account " +
                "settings: encrytion failed caught:" + e, e);
        }
    }

    protected void deleteAccountSettings(long accountId)
        throws AccountException {
        try {
            deleteAccountSettingsRow(databaseManager.getConnection(),
                accountId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to delete specified account " +
                "settings from database: caught:" + e, e);
        }
    }

    public byte[] loadAccountLock(long accountId)
        throws AccountException {
        try {
            // Lock bytes are stored and returned as given, without the encryption used for
            // settings.
            return queryAccountColumn(databaseManager.getConnection(),
                accountId, SERIALIZED_LOCK_COLUMN);
        } catch (AccountException e) {
            // Not a fatal error.
            return null;
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to load specified lock from " +
                "database: caught:" + e, e);
        }
    }

    public void saveAccountLock(long accountId, byte[] lock)
        throws AccountException {
        try {
            updateColumn(databaseManager.getConnection(), accountId,
                SERIALIZED_LOCK_COLUMN, lock);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to save specified lock into " +
                "database: caught:" + e, e);
        }
    }

    public void deleteAccountLock(long accountId)
        throws AccountException {
        try {
            deleteLockRow(databaseManager.getConnection(), accountId);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to delete specified lock from " +
                "database: caught:" + e, e);
        }
    }

    public void setNextUpdateDate(long queryId, Date nextUpdateTime)
        throws AccountException {
        try {
            updateSchedule(databaseManager.getConnection(), queryId,
                nextUpdateTime);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to save specified date into " +
                "database: caught:" + e, e);
        }

    }

    public long[] listExpiredQueryIds(long accountId, Date currentDate)
        throws AccountException {
        try {
            return listExpiredQueryIds(databaseManager.getConnection(), accountId, currentDate);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to get list of expired " +
                "queries, caught:" + e, e);
        }

    }

    public long getLastAccountId() throws AccountException {
        try {
            // Counts the accounts whose Shared column is 'Y'.
            return queryScalar(databaseManager.getConnection(),
                "SELECT COUNT(*)  FROM " + ACCOUNTS_TABLE + " WHERE " +
                SHARED_COLUMN + " = 'Y'");
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to get number of shared " +
                "accounts, caught database error:" + e, e);
        }
    }

    public long getLastQueryId() throws AccountException {
        try {
            // Counts the accounts whose Shared column is 'F'.
            return queryScalar(databaseManager.getConnection(),
                "SELECT COUNT(*)  FROM " + ACCOUNTS_TABLE + " WHERE " +
                SHARED_COLUMN + " = 'F'");
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to get number of registered " +
                "accounts, caught database error:" + e, e);
        }
    }

    public long getNextAccountId() throws AccountException {
        try {
            // Returns the largest stored account identifier, or 0 when there is none.
            return queryScalar(databaseManager.getConnection(),
                "SELECT MAX(" + ACCOUNT_ID_COLUMN + ") FROM " +
                ACCOUNTS_TABLE);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to get largest account " +
                "identifier, caught database error:" + e, e);
        }
    }

    public long getNextQueryId() throws AccountException {
        try {
            // Returns the smallest stored account identifier, or 0 when there is none.
            return queryScalar(databaseManager.getConnection(),
                "SELECT MIN(" + ACCOUNT_ID_COLUMN + ") FROM " +
                ACCOUNTS_TABLE);
        } catch (SQLException e) {
            databaseManager.resetConnection();
            throw new AccountException("Unable to get lowest account " +
                "identifier, caught database error:" + e, e);
        }
    }



///////////////////////////////////////////////////////////////////////////////
//                              Helper functions                             //
///////////////////////////////////////////////////////////////////////////////

    /**
     * Stores the supplied query in the user repository with the specified
     * identifier.
     *
     * @param   queryId         the identifier of the query to store.
     * @param   serializedQuery the serialized query.
     * @param   snapshotId      the serialized query information.
     * @throws  SQLException    an error had occurred while executing the
     *                          command on the database.
     */
    protected void storeQuery(Connection dbConnection, long queryId,
        byte[] serializedQuery, byte[] snapshotId)
        throws SQLException {
        synchronized (dbConnection) {
            // The insert leaves Scheduled and ScheduledDate unset, and the update below does not
            // touch them. Re-saving a query therefore keeps any schedule it already has.
            final String QUERY = "INSERT INTO " + QUERIES_TABLE + " (" + QUERY_ID_COLUMN + "," + ACCOUNT_ID_COLUMN +
                "," + SERIALIZED_QUERY_COLUMN + "," + QUERY_INFO_COLUMN + ") VALUES (?,?,?,?)";
            PreparedStatement command =
                                databaseManager.prepareCached(dbConnection, QUERY);
            // Try to store the information and if an exception occurs try to
            // update.
            try {
                // Inserts first. Only a duplicate-key error, as judged by the manager, falls
                // through to the update. Any other SQL error is rethrown unchanged.
                bindQueryParameters(command, true, queryId, serializedQuery,
                    snapshotId);
            } catch (SQLException e) {
                // assert
                if (!databaseManager.isDuplicateTupleError(e)) {
                    throw e;
                }

                // Update this object in the database since it already exists
                // in there.
                final String UPDATE = "UPDATE " + QUERIES_TABLE +
                    " SET " + ACCOUNT_ID_COLUMN + " = ?, " +
                    SERIALIZED_QUERY_COLUMN + " = ?, " + QUERY_INFO_COLUMN + " = ? " +
                    "WHERE " + QUERY_ID_COLUMN + " = " + "? ";

                PreparedStatement update = databaseManager.prepareCached(dbConnection, UPDATE);
                bindQueryParameters(update, false, queryId, serializedQuery, snapshotId);
            }
        }
    }

    /**
     * Populates the specified query command with the given set of
     * parameters and executes it.
     *
     * @param   command
     *              the query execution command to populate with the
     *              supplied values.
     * @param   isInsert
     *              <code>true</code> for the insert command,
     *              <code>false</code> for the update command.
     * @param   queryId
     *              the identifier of the query.
     * @param   serializedQuery
     *              the serialized query.
     * @param   snapshotId
     *              the serialized query information.
     * @throws  SQLException
     *              an error occurred while trying to populate the command.
     */
    protected void bindQueryParameters(PreparedStatement command, boolean isInsert, long queryId,
                                       byte[] serializedQuery, byte[] snapshotId)
        throws SQLException {
        command.clearParameters();
        // The parameter positions must match the placeholders of the INSERT and UPDATE texts in
        // storeQuery. In the update the query identifier moves to the last position, to fill the
        // WHERE clause.
        if (isInsert) {
            command.setLong(1, queryId);
            // The account column is always derived from the query identifier, never passed in, so
            // a query row cannot belong to an account other than the one its identifier encodes.
            command.setLong(2, QueryImpl.extractClientUid(queryId));
            command.setBytes(3, serializedQuery);
            command.setBytes(4, snapshotId);
        } else {
            command.setLong(1, QueryImpl.extractClientUid(queryId));
            command.setBytes(2, serializedQuery);
            command.setBytes(3, snapshotId);
            command.setLong(4, queryId);
        }

        command.executeUpdate();
    }

    /**
     * Stores the supplied user account in the database.
     *
     * @param   accountId       the identifier of the account being saved.
     * @param   isShared        whether the account is shared.
     * @param   providerId      the identifier of the account authentication
     *                          provider.
     * @param   authProviderKey the account authentication key.
     * @throws  SQLException    an error had occurred while executing the
     *                          command on the database.
     */
    protected void storeAccount(Connection dbConnection, long accountId,
        boolean isShared, int providerId, String authProviderKey)
        throws SQLException {
        synchronized (dbConnection) {
            final String QUERY = "INSERT INTO " + ACCOUNTS_TABLE +
                " (" + ACCOUNT_ID_COLUMN + "," +
                SHARED_COLUMN + "," +
                PROVIDER_ID_COLUMN + "," + AUTH_PROVIDER_KEY_COLUMN +
                ") VALUES (?,?,?,?)";
            PreparedStatement command = databaseManager.prepareCached(dbConnection, QUERY);
            // Try to store the information and if an exception occurs try to
            // update.
            try {
                // A duplicate account identifier turns this insert into an update of the shared
                // flag, provider and key. Lock and settings columns are left as they are.
                bindAccountParameters(command, true, accountId, isShared,
                    providerId, authProviderKey);
            } catch (SQLException e) {
                // assert
                if (!databaseManager.isDuplicateTupleError(e)) {
                    throw e;
                }
                // Update this object in the database since it already exists
                // in there.
                final String UPDATE = "UPDATE " + ACCOUNTS_TABLE +
                    " SET " + SHARED_COLUMN + " = ?, " +
                    PROVIDER_ID_COLUMN + " = ?, " +
                    AUTH_PROVIDER_KEY_COLUMN + " = ? " +
                    "WHERE " + ACCOUNT_ID_COLUMN + " = " + "? ";
                PreparedStatement update =
                    databaseManager.prepareCached(dbConnection, UPDATE);
                bindAccountParameters(update, false, accountId, isShared,
                    providerId, authProviderKey);
            }
        }
    }

    /**
     * Populates the specified account command with the given set of
     * parameters and executes it.
     *
     * @param   command
     *              the execution command to populate with the
     *              supplied values.
     * @param   providerId
     *              the identifier of the account authentication provider.
     * @param   authProviderKey
     *              the account authentication key.
     * @throws  SQLException
     *              an error occurred while trying to populate the command.
     */
    protected void bindAccountParameters(PreparedStatement command,
        boolean isInsert, long accountId,
        boolean isShared, int providerId, String authProviderKey)
        throws SQLException {
        command.clearParameters();
        // Positions follow the INSERT and UPDATE texts in storeAccount. The shared flag is always
        // stored as 'Y' or 'F', which is what isSharedAccount, listAccountIdRows and the counting
        // queries compare against.
        if (isInsert) {
            command.setLong(1, accountId);
            command.setString(2, isShared ? "Y" : "F");
            command.setInt(3, providerId);
            command.setString(4, authProviderKey);
        } else {
            command.setString(1, isShared ? "Y" : "F");
            command.setInt(2, providerId);
            command.setString(3, authProviderKey);
            command.setLong(4, accountId);
        }

        command.execute();
    }

    /////////////////////////////////////////////////
    //            Database Accesses                //
    /////////////////////////////////////////////////

    /**
     * Returns true if the specified account exists.
     *
     * @param   accountId    the account identifier to look for.
     * @return  <code>true</code> if the account identified by
     *          <code>accountId</code> is found in the repository,
     *          <code>false</code> otherwise.
     * @throws  SQLException
     *              an error occurred while querying the database.
     */
    private boolean accountExists(Connection dbConnection, long accountId) throws SQLException {
        Statement command = null;
        ResultSet result = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                result = command.executeQuery("SELECT " +
                    SHARED_COLUMN + " FROM " + ACCOUNTS_TABLE + " " +
                    "WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId);
                if (!result.next()) {
                    return false;
                }
            } finally {
                if (result != null) {
                    result.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return true;
        }
    }

    /**
     * Returns <code>true</code> if the account specified by
     * <code>accountId</code> is shared.
     *
     * @param   accountId
     *              the identifier of the account to check.
     * @return  <code>true</code> if the specified account is
     *          shared, <code>false</code> if it is not shared or
     *          cannot be found.
     * @throws  SQLException
     *              an error occurred while querying the database.
     */
    protected boolean isSharedAccount(Connection dbConnection,
        long accountId) throws SQLException {
        Statement command = null;
        ResultSet result = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                result = command.executeQuery("SELECT " +
                    SHARED_COLUMN + " FROM " + ACCOUNTS_TABLE + " " +
                    "WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId);
                if (!result.next()) {
                    return false;
                }
                // Rows written by storeAccount always hold 'Y' or 'F'. A missing account reads as
                // not shared.
                return result.getString(1).equals("Y");
            } finally {
                if (result != null) {
                    result.close();
                }
                if (command != null) {
                    command.close();
                }
            }
        }
    }

    /**
     * Returns the identifier of the account associated with the specified
     * authentication provider and key.
     *
     * @param   providerId
     *              the identifier of the account authentication provider.
     * @param   authProviderKey
     *              the account authentication key.
     * @return  the identifier of the account associated with the specified
     *          authentication provider and key.
     * @throws  SQLException
     *              an error occurred while querying the database.
     */
    private Long lookupAccountId(Connection dbConnection,
        int providerId,
        String authProviderKey)
        throws SQLException {
        // First try the unmodified key.
        Long accountId = queryAccountIdByProvider(dbConnection,
            providerId, authProviderKey);
        if (accountId != null)
            return accountId;

        // If it fails, retry with each backslash doubled.
        return queryAccountIdByProvider(dbConnection, providerId,
            escapeBackslashes(authProviderKey));
    }

    /**
     * Returns the identifier of the account associated with the specified
     * authentication provider and key.
     *
     * @param   providerId
     *              the identifier of the account authentication provider.
     * @param   authProviderKey
     *              the account authentication key.
     * @return  the identifier of the account associated with the specified
     *          authentication provider and key. <code>null</code> is returned
     *          if no account can be found for the specified information.
     * @throws  SQLException
     *              an error occurred while querying the database.
     */
    private Long queryAccountIdByProvider(Connection dbConnection,
        int providerId,
        String authProviderKey)
        throws SQLException {
        Long accountId = null;
        PreparedStatement command = null;
        ResultSet result = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.prepareStatement("SELECT " +
                    ACCOUNT_ID_COLUMN + " " +
                    "FROM " + ACCOUNTS_TABLE + " WHERE " + PROVIDER_ID_COLUMN +
                    " = ?" +
                    " AND " + AUTH_PROVIDER_KEY_COLUMN + " = ?");
                command.setInt(1, providerId);
                command.setString(2, authProviderKey);
                result = command.executeQuery();

                // When several rows share the provider and key, the first row returned wins.
                if (result.next()) {
                    accountId = new Long(result.getLong("AccountId"));
                }
            } finally {
                if (result != null) {
                    result.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return accountId;
        }
    }

    /**
     * Returns a string where each occurrence of the backslash character
     * in the specified input string is replaced by two adjacent occurrences
     * of that same character.
     *
     * @param   inputString
     *              the input string to convert.
     * @return  the properly converted string.
     */
    private String escapeBackslashes(String inputString) {
        // Returning delimiters makes each backslash its own token, so runs of backslashes are
        // doubled one by one. For example, "a\b" becomes "a\\b", "\\" becomes "\\\\", and an empty
        // string stays empty.
        StringBuffer buffer = new StringBuffer();
        StringTokenizer st = new StringTokenizer(
            inputString, "\\", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("\\")) {
                buffer.append("\\\\");
            } else {
                buffer.append(token);
            }
        }
        return buffer.toString();
    }


    /**
     * Returns the provider identifier of the specified account.
     *
     * @param   accountId    the account identifier to look for.
     * @return  the identifier of the authentication provider of the
     *          specified account.
     * @throws  SQLException
     *              an error occurred while querying the database, or the
     *              account is not stored in the repository.
     */
    private int queryProviderId(Connection dbConnection, long accountId) throws SQLException {
        Statement command = null;
        ResultSet result = null;
        int providerId = 0;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                result = command.executeQuery("SELECT " +
                    PROVIDER_ID_COLUMN + " FROM " + ACCOUNTS_TABLE + " " +
                    "WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId);
                // A missing account is raised as an SQLException, which makes the public caller
                // reset the connection as it would for a database failure.
                if (!result.next()) {
                    throw new SQLException("Account " + accountId +
                        " is not stored in this repository");
                }
                providerId = result.getInt(1);
            } finally {
                if (result != null) {
                    result.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return providerId;
        }
    }

    /**
     * Returns the authentication provider key of the specified account.
     *
     * @param   accountId      the account identifier to look for.
     * @return  the authentication provider key of the specified account.
     * @throws  SQLException
     *              an error occurred while querying the database, or the
     *              account is not stored in the repository.
     */
    private String queryAuthProviderKey(Connection dbConnection, long accountId)
        throws SQLException {
        String authProviderKey = null;
        Statement command = null;
        ResultSet result = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                result = command.executeQuery("SELECT " +
                    AUTH_PROVIDER_KEY_COLUMN + " FROM " + ACCOUNTS_TABLE + " " +
                    "WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId);
                if (!result.next()) {
                    throw new SQLException("Account " + accountId +
                        " is not stored in this repository");
                }
                authProviderKey = result.getString(1);
            } finally {
                if (result != null) {
                    result.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return authProviderKey;
        }
    }

    /**
     * Deletes the row that corresponds to the specified account
     * from the accounts data repository, together with its queries.
     *
     * @throws  SQLException    an error had occurred while executing the
     * command on the database.
     */
    private void deleteAccountRow(Connection dbConnection,
        long accountId) throws SQLException {
        synchronized (dbConnection) {
            Statement command = null;
            try {
                command = dbConnection.createStatement();
                // Delete first the related queries from the repository.
                command.execute("DELETE FROM " +
                    QUERIES_TABLE +
                    " WHERE " +
                    ACCOUNT_ID_COLUMN + " = " + accountId);
                // Delete then the account settings from the repository.
                command.execute("DELETE FROM " +
                    ACCOUNTS_TABLE +
                    " WHERE " +
                    ACCOUNT_ID_COLUMN + " = " + accountId);
            } catch (SQLException e) {
                throw e;
            } finally {
                if (command != null) {
                    command.close();
                }
            }
        }
    }

    /**
     * Deletes the row that corresponds to the specified query.
     *
     * @param   queryId   the identifier of the query to delete.
     * @throws  SQLException    an error had occurred while executing the
     * command on the database.
     */
    private void deleteQueryRow(Connection dbConnection, long queryId)
        throws SQLException {
        synchronized (dbConnection) {
            Statement command = null;
            try {
                command = dbConnection.createStatement();
                command.execute("DELETE FROM " + QUERIES_TABLE +
                    " WHERE " + QUERY_ID_COLUMN + " = " + queryId);
            } catch (SQLException e) {
                throw e;
            } finally {
                if (command != null) {
                    command.close();
                }
            }
        }
    }

    /**
     * Lists the accounts currently hosted by this repository.
     *
     * @param   getShared       <code>true</code> to list all accounts,
     *                          <code>false</code> to list only the accounts
     *                          that are not shared.
     * @return  an array containing the identifier for each of the
     *          listed accounts.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     */
    private long[] listAccountIdRows(Connection dbConnection, boolean getShared)
        throws SQLException {
        // true lists every account. false keeps only rows with Shared = 'F'.
        if (getShared) {
            return listIds(dbConnection, "SELECT " +
                ACCOUNT_ID_COLUMN + " FROM " + ACCOUNTS_TABLE);
        } else {
            return listIds(dbConnection, "SELECT " +
                ACCOUNT_ID_COLUMN + " FROM " + ACCOUNTS_TABLE +
                " WHERE " + SHARED_COLUMN + " = 'F'");
        }
    }

    /**
     * Returns the identifier for each of the queries that have been
     * created by the specified account.
     *
     * @param   accountId        the identifier that specifies for which
     *                          account to return the list of queries.
     * @return  an array containing the identifier for each of the
     *          queries created by the specified account.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     */
    private long[] listQueryIdsForAccount(Connection dbConnection,
        long accountId)
        throws SQLException {
        return listIds(dbConnection, "SELECT " +
            QUERY_ID_COLUMN + " FROM " + QUERIES_TABLE + " " +
            "WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId);
    }

    /**
     * Returns the identifier for each of the scheduled queries that have
     * been created by the specified account, and that expire equal to
     * or before the supplied date.
     *
     * @param   accountId        the identifier that specifies for which
     *                          account to return the list of queries.
     * @param   expirationDate  the date to compare the scheduled dates with.
     * @return  an array of the identifiers of the expired queries.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     */
    private long[] listExpiredQueryIds(Connection dbConnection,
        long accountId, Date expirationDate) throws SQLException {
        // Only rows with Scheduled = 'Y' are returned. A query stored by storeQuery has no
        // Scheduled value until setNextUpdateDate runs, so it is never listed here. For example,
        // with ScheduledDate 5000 and a current date of 5000 ms the query counts as expired,
        // because the comparison is inclusive.
        return listIds(dbConnection, "SELECT " +
            QUERY_ID_COLUMN + " FROM " + QUERIES_TABLE + " " +
            "WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId + " AND " +
            SCHEDULED_COLUMN + " = 'Y'" + " AND " + SCHEDULED_DATE_COLUMN + " <= " +
            expirationDate.getTime());
    }

    /**
     * Executes the supplied query and returns the first column of every
     * row in the results as long integers.
     *
     * @param   sqlQuery        the query to execute.
     * @return  the first column of each row in the results.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     */
    private long[] listIds(Connection dbConnection, String sqlQuery)
        throws SQLException {
        // Execute the query and get the results.
        Statement command = null;
        ResultSet result = null;
        Vector tmpResult = new Vector();
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                result = command.executeQuery(sqlQuery);
                // An empty result gives an empty array, never null.
                while (result.next()) {
                    tmpResult.add(new Long(result.getLong(1)));
                }
            } finally {
                if (result != null) {
                    result.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            long[] resultArray = new long[tmpResult.size()];
            for (int i = 0; i < tmpResult.size(); ++i) {
                resultArray[i] = ((Long) tmpResult.get(i)).longValue();
            }
            return resultArray;
        }
    }

    /**
     * Executes the supplied query and maps the first column of every row,
     * read as a long integer, to the bytes of its second column.
     *
     * @param   sqlQuery        the query to execute.
     * @return  the map of the first column to the second column.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     */
    private HashMap queryQueryInfos(Connection dbConnection, String sqlQuery)
        throws SQLException {
        HashMap result = new HashMap();
        // Execute the query and get the results.
        Statement command = null;
        ResultSet queryResult = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                queryResult = command.executeQuery(sqlQuery);
                // QueryId is the primary key, so no key is put twice. Values are stored as read
                // and are not null-checked.
                while (queryResult.next()) {
                    result.put(new Long(queryResult.getLong(1)),
                        readBytes(queryResult, 2));
                }
            } finally {
                if (queryResult != null) {
                    queryResult.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return result;
        }
    }

    /**
     * Executes the supplied query and returns the first column in the
     * results list as a long integer.
     *
     * @param   sqlQuery        the query to execute.
     * @return  the first column of the first row in the results, or 0 if
     *          there is none.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     */
    private long queryScalar(Connection dbConnection, String sqlQuery)
        throws SQLException {
        // Execute the query and get the results.
        long foundId = 0;
        Statement command = null;
        ResultSet result = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                result = command.executeQuery(sqlQuery);
                // No row leaves the result at 0. MAX or MIN over an empty table returns one row
                // holding SQL NULL, which JDBC getLong also reads as 0. For example,
                // getNextAccountId on an empty Accounts table returns 0.
                if (result.next()) {
                    foundId = result.getLong(1);
                }
            } finally {
                if (result != null) {
                    result.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return foundId;
        }
    }

    /**
     * Clears the settings data column for the specified account.
     *
     * @param   accountId    the account identifier for which to delete
     *          the settings in the database.
     * @throws  SQLException    an error had occurred while executing the
     *          command statement.
     */
    private void deleteAccountSettingsRow(Connection dbConnection,
        long accountId) throws SQLException {
        updateColumn(dbConnection, accountId, SERIALIZED_SETTINGS_COLUMN, null);
    }

    /**
     * Clears the lock data for the specified account.
     *
     * @param   accountId    the account identifier for which to delete
     *          the lock in the database.
     * @throws  SQLException    an error had occurred while executing the
     *          command statement.
     */
    private void deleteLockRow(Connection dbConnection,
        long accountId) throws SQLException {
        updateColumn(dbConnection, accountId,
            SERIALIZED_LOCK_COLUMN, null);
    }

    /**
     * Updates the specified column for the specified account.
     *
     * @param   accountId    the account identifier for which to
     *          update the column in the database.
     * @param   field           the identifier of the column to update.
     * @param   bytes           the new value for that column.
     * @throws  SQLException    an error had occurred while executing the
     *          command statement.
     */
    protected void updateColumn(Connection dbConnection, long accountId,
        String field, byte[] bytes)
        throws SQLException {
        synchronized (dbConnection) {
            // The column name is concatenated into the statement text, so callers pass only the
            // column constants of this class.
            final String UPDATE = "UPDATE " + ACCOUNTS_TABLE + " SET " +
                field + " = ? WHERE " + ACCOUNT_ID_COLUMN + " = ? ";
            PreparedStatement command =
                databaseManager.prepareCached(dbConnection, UPDATE);
            try {
                bindColumnParameters(command, accountId, bytes);
                // The statement leaves the cache only after it has run successfully. A failed
                // update leaves it cached.
                databaseManager.uncacheStatement(dbConnection, UPDATE);
            } catch (SQLException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Populates the column update command and executes it.
     *
     * @param   accountId    the account identifier for which to
     *          update the column in the database.
     * @param   bytes           the new value for that column.
     * @throws  SQLException    an error had occurred while executing the
     *          command statement.
     */
    protected void bindColumnParameters(PreparedStatement command,
        long accountId, byte[] bytes)
        throws SQLException {
        command.clearParameters();
        // deleteAccountSettingsRow and deleteLockRow pass null here to clear the column for the
        // account.
        command.setBytes(1, bytes);
        command.setLong(2, accountId);
        command.executeUpdate();
    }

    /**
     * Returns the value of the specified column for the specified
     * account in a byte array.
     *
     * @param   accountId    the account identifier for which to
     *          query the value of the specified column.
     * @param   field           the identifier of the column to query.
     * @throws  SQLException
     *              an error had occurred while executing the
     *              query on the database.
     * @throws  AccountException
     *              the account row holds no value for that column.
     */
    protected byte[] queryAccountColumn(Connection dbConnection, long accountId,
        String field)
        throws SQLException, AccountException {
        byte[] result = null;
        Statement command = null;
        ResultSet queryResult = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                queryResult = command.executeQuery("SELECT " +
                    field + " FROM " + ACCOUNTS_TABLE + " " +
                    "WHERE " + ACCOUNT_ID_COLUMN + " = " + accountId);
                // No row gives null, while a row whose column is SQL NULL throws AccountException.
                // loadAccountSettings and loadAccountLock turn both cases into a null return.
                if (queryResult.next()) {
                    result = readBytes(queryResult, 1);
                    if (result == null) {
                        throw new AccountException("Unable to upload [" +
                            field + "] for account [" + accountId + "]");
                    }
                }
            } finally {
                if (queryResult != null) {
                    queryResult.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return result;
        }
    }

    /**
     * Returns the serialized form of the specified query.
     *
     * @param   queryId         the identifier of the query.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     * @throws  AccountException
     *              the query row holds no serialized query.
     */
    protected byte[] querySerializedQuery(Connection dbConnection, long queryId)
        throws SQLException, AccountException {
        return queryQueryColumn(dbConnection, queryId, SERIALIZED_QUERY_COLUMN);
    }

    /**
     * Returns the serialized information of the specified query.
     *
     * @param   queryId         the identifier of the query.
     * @throws  SQLException    an error had occurred while executing the
     *                          query on the database.
     * @throws  AccountException
     *              the query row holds no query information.
     */
    protected byte[] queryQueryInfo(Connection dbConnection, long queryId)
        throws SQLException, AccountException {
        return queryQueryColumn(dbConnection, queryId, QUERY_INFO_COLUMN);
    }

    /**
     * Returns the value of the specified column for the specified
     * query in a byte array.
     *
     * @param   queryId    the query identifier for which to
     *          query the value of the specified column.
     * @param   field           the identifier of the column to query.
     * @throws  SQLException
     *              an error had occurred while executing the
     *              query on the database.
     * @throws  AccountException
     *              the query row holds no value for that column.
     */
    protected byte[] queryQueryColumn(Connection dbConnection, long queryId,
        String field)
        throws SQLException, AccountException {
        byte[] result = null;
        Statement command = null;
        ResultSet queryResult = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                queryResult = command.executeQuery("SELECT " +
                    field + " FROM " + QUERIES_TABLE +
                    " WHERE " + QUERY_ID_COLUMN + " = " + queryId);
                // Same rule as queryAccountColumn: no row gives null, and a NULL column throws
                // AccountException. loadQueryBytes passes that exception on to its caller rather
                // than returning null.
                if (queryResult.next()) {
                    result = readBytes(queryResult, 1);
                    if (result == null) {
                        throw new AccountException("Unable to upload " +
                            "serialized object " + field + " for query : " +
                            queryId);
                    }
                }
            } finally {
                if (queryResult != null) {
                    queryResult.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return result;
        }
    }

    /**
     * Returns the scheduled date of the specified query.
     *
     * @param   queryId             the identifier of the query.
     * @return  the scheduled date, or <code>null</code> if the query is
     *          not scheduled.
     * @throws  SQLException        an error had occurred while executing the
     *                              query on the database.
     */
    protected Date queryScheduledDate(Connection dbConnection, long queryId)
        throws SQLException, AccountException {
        Date result = null;
        Statement command = null;
        ResultSet queryResult = null;
        synchronized (dbConnection) {
            try {
                command = dbConnection.createStatement();
                queryResult = command.executeQuery(
                    "SELECT " + SCHEDULED_DATE_COLUMN + " FROM " + QUERIES_TABLE +
                    " WHERE " + QUERY_ID_COLUMN + " = " + queryId + " AND " +
                    SCHEDULED_COLUMN + " = 'Y'");
                // The Scheduled = 'Y' filter makes an unscheduled query and an unknown query both
                // return null.
                if (queryResult.next()) {
                    long time = queryResult.getLong(1);
                    result = new Date(time);
                } else {
                    return null;
                }
            } finally {
                if (queryResult != null) {
                    queryResult.close();
                }
                if (command != null) {
                    command.close();
                }
            }
            return result;
        }
    }

    /**
     * Reads the specified column of the current row as a byte array.
     *
     * @param   rs          the result set to read.
     * @param   column      the index of the column to read.
     * @throws  SQLException    the column could not be read.
     */
    protected byte[] readBytes(ResultSet rs, int column) throws SQLException {
        return rs.getBytes(column);
    }

    /**
     * Updates the query refresh time in the database.
     */
    private void updateSchedule(Connection dbConnection,
        long queryId, Date date) throws SQLException {
        synchronized (dbConnection) {
            final String UPDATE = "UPDATE " + QUERIES_TABLE + " SET " +
                SCHEDULED_COLUMN + " = ?, " + SCHEDULED_DATE_COLUMN + " = ? " +
                "WHERE " + QUERY_ID_COLUMN + " = ? ";
            PreparedStatement command = databaseManager.prepareCached(dbConnection, UPDATE);
            try {
                // The Scheduled flag and the time are written together, so the two never disagree
                // after an update.
                bindScheduleParameters(command, queryId, date);
            } catch (SQLException e) {
                throw e;
            }
        }
    }

    /**
     * Puts the query refresh parameters in the command and executes it.
     * @param   command     the command to populate.
     * @param   queryId        the query ID.
     * @param   date        the next refresh time.
     * @throws  SQLException    the command could not be executed.
     */
    private void bindScheduleParameters(PreparedStatement command,
        long queryId, Date date) throws SQLException {
        command.clearParameters();
        long time = date.getTime();
        // A time of zero or less marks the query as not scheduled ('F'), though the time is still
        // written. For example, new Date(0) clears the schedule, and new Date(1000) schedules the
        // query for one second after the epoch. A null date throws NullPointerException before
        // anything is bound.
        command.setString(1, time > 0 ? "Y" : "F");
        command.setLong(2, time);
        command.setLong(3, queryId);
        command.executeUpdate();
    }

//////////////////////////////////////////////////////////////////////////////////
//                             Index handler functions                          //
//////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns <code>true</code> if the specified table has an
     * index on the specified column.
     *
     * @param   tableName
     *              the name of the table for which to test the
     *              presence of the index.
     * @param   columnName
     *              the name of the column on which the index is
     *              required.
     * @return  <code>true</code> if the specified table has an
     *          index on the specified column.
     * @throws  SQLException    the index information could not be read.
     */
    protected boolean hasIndexOnColumn(Connection dbConnection,
        String tableName, String columnName)
        throws SQLException {
        boolean hasIndex = false;
        // Get the index information for the table.
        ResultSet result = getIndexInfo(dbConnection, tableName);
        while (!hasIndex && result.next()) {
            // Column 9 of DatabaseMetaData.getIndexInfo is COLUMN_NAME. It is null on
            // table-statistics rows, which are skipped.
            String column = result.getString(9);
            // If no column is returned, then this row does not describe
            // an indexed column.
            if (!result.wasNull()) {
                // Check if the index is on the requested column.
                hasIndex = column.equals(columnName);
            }
        }
        result.close();
        return hasIndex;
    }


    /**
     * Gives information about the indices of the table.
     * @param   dbConnection    the connection to the database.
     * @param   tableName   the table name.
     * @return  the index information result set.
     * @throws  SQLException    the index information could not be read.
     */
    protected ResultSet getIndexInfo(Connection dbConnection, String tableName)
        throws SQLException {
        // unique = false asks for all indices, not only unique ones, and approximate = true allows
        // cached statistics values.
        return dbConnection.getMetaData().getIndexInfo(null, null,
            tableName, false, true);
    }


    /**
     * Creates a new table index.
     *
     * @throws  SQLException    the index could not be created.
     */
    private void createIndex(Connection dbConnection, String indexName,
        String tableName, String column) throws SQLException {
        // Uses its own statement, unlike commitTransaction, which shares one statement for all of
        // its commands.
        Statement command = dbConnection.createStatement();
        executeCreateIndex(dbConnection, command, indexName, tableName, column);
        command.close();
    }

    /**
     * Executes the create index command.
     * @param   dbConnection    the connection to the database.
     * @param   command     the statement to execute.
     * @param   indexName   the name of the index to create.
     * @param   tableName   the table name.
     * @param   column      the column to index.
     * @throws  SQLException    the index could not be created.
     */
    private void executeCreateIndex(Connection dbConnection,
        Statement command, String indexName, String tableName,
        String column) throws SQLException {
        command.execute("CREATE INDEX " + indexName + " ON " +
            tableName + " ( " + column + " )");
    }
}
