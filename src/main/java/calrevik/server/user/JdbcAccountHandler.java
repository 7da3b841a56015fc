/*
 * Authenticates and maintains password accounts kept in one JDBC table, where each row holds a
 * numeric id, a Base64-encoded account name and a Base64-encoded password digest. Every database
 * step goes through the shared JdbcConnector connection and locks that connection object around
 * its statement. Most SQLException handlers call resetConnection, so the next getConnection opens
 * a fresh link. Two encoding strategies coexist: strategy 1 prefixes names with a marker and turns
 * text into bytes as UTF-8, while strategy 0 keeps names bare and uses ISO8859-1; readers try
 * strategy 1 before 0. Outside callers refer to accounts by keys of the form "jdbc=<id>".
 */
package calrevik.server.user;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import calrevik.data.Credential;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.Logger;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.SecurityFactory;
import calrevik.util.codec.Base64Decoder;
import calrevik.util.codec.Base64Encoder;
import calrevik.util.codec.Base64FormatException;

public class JdbcAccountHandler implements UserAuthentication {
	/**
	 * Set only by init and used by fetchAccountName when a stored name cannot be decoded, so init
	 * must run before any lookup that might hit such a row.
	 */
	private Logger logger;

	/**
	 * The one login name whose handle may be cached, read from calrevik.user.cachedLoginName in
	 * init; while it is null, no handle is ever cached.
	 */
	private String cachedLoginName = null;

	private JdbcConnector accountConnector;

	/**
	 * Holds at most one handle, the last one built by a successful login for cachedLoginName.
	 */
	private AccessHandle cachedHandle;

	/**
	 * One MessageDigest shared by all calls, which is why digestString locks on it; shutdown nulls
	 * it, so digesting is no longer possible after shutdown.
	 */
	private MessageDigest digest = null;

	/**
	 * This constant and the column names below are put into every SQL string and into the schema
	 * that reload creates, so they must match the existing table.
	 */
	protected static final String tableName = "Logins";

	protected static final String uidColumn = "UserUID";

	protected static final String nameColumn = "AccountName";

	protected static final String passwordColumn = "AccountPassword";

	protected static final String digestAlgorithm = "MD5";

	/**
	 * Requires a database connector as argument.
	 * @param databaseConnector
	 * @throws AccountException if specified algorithm is not available
	 */
	public JdbcAccountHandler(JdbcConnector databaseConnector)
			throws AccountException {
		accountConnector = databaseConnector;
		try {
			// An algorithm the JVM lacks makes construction fail at once rather than at the first
			// login.
			digest = MessageDigest.getInstance(digestAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new AccountException(
					"Impossible to cryptPassword password because the digest algorithm:"
							+ digestAlgorithm
							+ " is not available in this virtual machine", e);
		}
	}

	/**
	 * The way logins are currently managed (using standard jdbc database calls),
	 * there is nothing special to save to disk; only the connection is checked.
	 */
	public void save() throws AccountException {
		// Only checks that a connection can be had; getConnection reconnects when none is open, so
		// a null here means the connector returned none.
		Connection connection = accountConnector.getConnection();
		if (connection == null) {
			throw new AccountException("Connection with database manager has not been established.");
		}
	}

	/**
	 * Drops the account table and creates it again.
	 */
	public void reload() throws AccountException {
		Connection connection = accountConnector.getConnection();
		if (connection == null) {
			throw new AccountException("Unable to connect with database manager.");
		}
		// Locks on the connection object, the same lock every other statement in this class takes,
		// so table recreation does not interleave with logins.
		synchronized (connection) {
			Statement statement;
			try {
				statement = connection.createStatement();
			} catch (SQLException e) {
				throw new AccountException("Unable to initialize login database: caught " + e.toString(), e);
			}
			try {
				// A failed DROP, for instance when the table does not exist yet, is ignored so the
				// CREATE still runs.
				statement.executeUpdate("DROP TABLE " + tableName);
			} catch (SQLException e) {
			}
			try {
				// Column types come from the connector; with its default labels this builds
				// "CREATE TABLE Logins(UserUID LONG UNIQUE PRIMARY KEY,AccountName VARCHAR(1024)
				// ,AccountPassword VARCHAR(1024))".
				statement.execute("CREATE TABLE " + tableName + "(" + uidColumn
						+ " " + accountConnector.getLongTypeLabel() + " " + accountConnector.getPrimaryKeyLabel() + ","
						+ nameColumn + " " + accountConnector.getVarCharLabel() + " "
						+ accountConnector.getUniqueLabel() + ","
						+ passwordColumn + " " + accountConnector.getVarCharLabel() + ")");
				statement.close();
			} catch (SQLException e) {
				throw new AccountException(
						"Unable to initialize login database: caught "
								+ e.toString(), e);
			}
		}
	}

	public void init(String context, Properties aProperties, Logger aLogger) {
		// A missing property yields null, which disables the single-handle cache.
		cachedLoginName = aProperties.getProperty("calrevik.user.cachedLoginName");
		logger = aLogger;
	}

	public void shutdown() {
		digest = null;
		// Closing the connector also closes its cached prepared statements.
		accountConnector.closeConnection();
	}

	/**
	 * Always returns true.
	 * @see calrevik.server.user.UserAuthentication#isReadOnly()
	 */
	public boolean isReadOnly() {
		return true;
	}

	public AccessHandle login(Credential credential) throws LoginFailedException {

		// Only name and password credentials can be checked against this table.
		if (!(credential instanceof PasswordCredential)) {
			throw new LoginFailedException(
					"JDBC provider doesn't support non password credentials.");
		}
		PasswordCredential psc = (PasswordCredential) credential;
		String name = psc.getName();
		String password = psc.getPassword();
		// A credential equal to the cached handle's name and password is answered from memory with
		// no database access.
		if (isCachedCredential(psc) && cachedHandle != null) {
			return cachedHandle;
		}
		SQLException lastConnectionException = null;
		// try twice, resetting the connection after a database error.
		for (int i = 0; i < 2; i++) {
			// Up to two attempts: a SQLException resets the connection and the loop retries once,
			// and after two failures the last SQLException becomes the cause.
			try {
				// try to authenticate
				long accountId;
				try {
				// first try new unicode strategy.
				 accountId = authenticate(accountConnector.getConnection(), name, password, 1);
				} catch (AccountException ae) {
					// try to authenticate according to older non unicode method
					// this is useful if either the passwords or logins have been "digested" according to ISO8859-1
					try {
						// Reached when the strategy 1 attempt throws AccountException, such as
						// when no row holds the prefixed name; the row may instead hold the bare
						// name written by the legacy strategy.
						accountId = authenticate(accountConnector.getConnection(), name, password, 0);
					} catch (AccountException ae2) {
						// When both strategies fail, the cause is the strategy 1 error, not the
						// fallback one.
						throw new LoginFailedException("Login failed for user " + name, ae);
					}
				}
				// if no exception
				// let's create the appropriate credential.
				AccessHandle handle = SecurityFactory.createAccessHandle(
						buildAuthenticationKey(accountId), psc.getName(), psc
								.getName(), psc);
				// Stores the handle only when name equals cachedLoginName.
				cacheHandle(name, handle);
				return handle;
			} catch (SQLException e) {
				// It is a database problem!
				// Maybe the connection has been lost
				// let's reset the connection then.
				lastConnectionException = e;
				// Closes the connection so the next getConnection call in the retry reconnects.
				accountConnector.resetConnection();
			}
		}
		throw new LoginFailedException("Unable to perform login for " + name,
				lastConnectionException);
	}

	/**
	 * Allows to cache only one handle in order to optimize the login process.
	 *
	 * @param newHandle
	 */
	private void cacheHandle(String login, AccessHandle newHandle) {
		// Comparing cachedLoginName first keeps a null login from matching.
		if (cachedLoginName != null && cachedLoginName.equals(login)) {
			cachedHandle = newHandle;
		}
	}

	private boolean isCachedCredential(PasswordCredential credential) {
		if (cachedHandle == null) {
			return false;
		}
		// The cast holds for handles made by login, which always carry the PasswordCredential that
		// was checked.
		String name = ((PasswordCredential) cachedHandle.getCredential())
				.getName();
		String password = ((PasswordCredential) cachedHandle.getCredential())
				.getPassword();

		return name.equals(credential.getName())
				&& password.equals(credential.getPassword());
	}

	public boolean isAccountRegistered(String authenticationKey) {
		try {
			// A malformed key, a missing row and a database error all give false; only a row whose
			// name decodes gives true.
			long accountId = parseAuthenticationKey(authenticationKey);
			if (fetchAccountName(accountConnector.getConnection(), accountId) != null) {
				return true;
			}
			return false;
		} catch (AccountException e1) {
			// Account exception catched: we can assume the account has not been registered.
			return false;
		} catch (SQLException e) {
			// we cannot assume anything; reset the connection and return false.
			accountConnector.resetConnection();
			return false;
		}
	}

	/**
	 * Returns the credential of the given handle, or null if there is no handle.
	 */

	public Credential getDelegatedCredential(String domainName,
			AccessHandle handle) {
		// The domain name plays no part; the handle's own credential is returned.
		if (handle != null) {
			return handle.getCredential();
		} else {
			return null;
		}
	}

	public String createSession(long accountId, String accountName,
			String accountPassword) throws AccountException {
		// New accounts are written with strategy 1, a prefixed name and a UTF-8 digest.
		return createAccountEntry(accountId, accountName, accountPassword,
				1);
	}

	protected String createLegacyAccount(long accountId, String accountName,
			String accountPassword) throws AccountException {
		// Writes a strategy 0 row with a bare name and an ISO8859-1 digest, the form the login
		// fallback reads.
		return createAccountEntry(accountId, accountName, accountPassword,
				0);
	}

	private String createAccountEntry(long accountId, String accountName,
			String accountPassword, int encodingStrategy)  throws AccountException {
		/*
		 * The first step is to check whether or not there is already an account with the same id.
		 */
		try {
			// A database error during the id check does not stop creation; the insert step below
			// meets any such problem again.
			if (fetchAccountName(accountConnector.getConnection(), accountId) != null) {
				throw new AccountException(
						"Unable to create new account with identifier: "
								+ accountId
								+ ". Another account with the same identifier already exists.");
			}
		} catch (SQLException e) {
		}

		/* and the second step is to check that the name of the account is unique within the database.*/
		try {
			// The name must be free in both stored forms; for "bob" both
			// "CALREVIK_UNICODE_STRATEGY_PREFIXbob" and "bob" are looked up.
			if (accountNameExists(accountConnector.getConnection(),
					encodeAccountName(accountName, 1))
					|| accountNameExists(accountConnector.getConnection(),
							encodeAccountName(accountName,
									0))) {
						throw new AccountException(
								"Unable to create new account with name: "
										+ accountName
										+ ". Another account with the same name already exists.");
			}
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to check account name [" + accountName
							+ "] within database.", e);
		}
		/* finally we can save it */
		try {
			// The password digest is itself Base64 text; insertAccount then Base64-encodes both
			// name and digest again because encodeData is true.
			String password = digestString(accountPassword, encodingStrategy);
			String name = encodeAccountName(accountName, encodingStrategy);

			insertAccount(accountConnector.getConnection(), accountId, name, password, true,
					encodingStrategy);

		} catch (SQLException e) {
			accountConnector.resetConnection();
			e.printStackTrace();
			throw new AccountException(
					"Unable to save specified account into database: caught:"
							+ e, e);
		}
		// The caller gets the key for the new row, for id 42 the string "jdbc=42".
		return buildAuthenticationKey(accountId);
	}

	/**
	 * Deletes the whole account row for the key; a missing row is reported as already deleted.
	 */
	public void logout(String authenticationKey) throws AccountException {
		long accountId = parseAuthenticationKey(authenticationKey);
		try {
			if (fetchAccountName(accountConnector.getConnection(), accountId) == null) {
				throw new AccountException("Account has already been deleted");
			}
			deleteAccountRow(accountConnector.getConnection(), accountId);
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to delete account information from database: caught:"
							+ e, e);
		}
	}

	public void setPassword(String authenticationKey, String newAccountName,
			String newPassword) throws AccountException {
		long accountId = parseAuthenticationKey(authenticationKey);
		try {
			// The name comes back Base64-decoded but still carries the strategy 1 prefix when it
			// has one, so it is stripped below before comparing.
			String oldAccountName = fetchAccountName(accountConnector.getConnection(),
					accountId);

			String decodedAccountName;
			if (hasUnicodePrefix(oldAccountName)) {
				decodedAccountName = decodeAccountName(oldAccountName,
						1);
			} else {
				decodedAccountName = decodeAccountName(oldAccountName,
						0);
			}

			// The new name is checked for clashes only when it differs from the current one, and
			// only in its prefixed form.
			if (!decodedAccountName.equals(newAccountName)) {
				if (accountNameExists(accountConnector.getConnection(),
						encodeAccountName(newAccountName,
								1))) {
					throw new AccountException(
							"Impossible to change the name of account: "
									+ accountId + ". The name: "
									+ newAccountName
									+ " is already used by another account.");
				}
			}
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to check account name [" + newAccountName
							+ "] within database.", e);
		}

		// The new values are always written with strategy 1, so an updated legacy row becomes a
		// UTF-8, prefixed row.
		String crypted = digestString(newPassword, 1);
		String name = encodeAccountName(newAccountName,
				1);
		try {
			// updateAccountRow Base64-encodes both values with strategy 1 before the UPDATE.
			updateAccountRow(accountConnector.getConnection(), accountId, name, crypted);
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to modify specified account within database: caught:"
							+ e, e);
		}
	}

	public String findLoginName(String authenticationKey) throws AccountException {
		long accountId = parseAuthenticationKey(authenticationKey);
		try {
			String accountName = fetchAccountName(accountConnector.getConnection(),
					accountId);
			// The stored prefix decides the strategy, so callers get the plain name for both kinds
			// of rows.
			if (hasUnicodePrefix(accountName)) {
				return decodeAccountName(accountName, 1);
			} else {
				return decodeAccountName(accountName, 0);
			}
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to fetch the authentication key of the account: caught:"
							+ e, e);
		}
	}

	public int getProviderId() {
		return JDBC_PROVIDER;
	}

	// ======================= Open/Protected Account API
	protected String getAccountName(long accountId) throws AccountException {
		try {
			// Unlike fetchAccountName, this returns the column exactly as stored, still
			// Base64-encoded, with no decoding.
			String query = "SELECT " + nameColumn + " FROM " + tableName
					+ " WHERE " + uidColumn + " = " + accountId;
			String queriedName = queryString(accountConnector.getConnection(), query);
			if (queriedName == null) {
				throw new AccountException("Couldn't find account id="
						+ accountId);
			}
			return queriedName;
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to fetch the name of the account whose id is "
							+ accountId + ": caught:" + e, e);
		}
	}

	protected String getAccountPassword(long accountId)
			throws AccountException {
		Connection connection = accountConnector.getConnection();
		try {
			// Returns the stored password column unchanged, a Base64 encoding of the Base64 digest
			// text.
			String query = "SELECT " + passwordColumn + " FROM " + tableName
					+ " WHERE " + uidColumn + " = " + accountId;
			String password = queryString(connection, query);
			if (password == null) {
				throw new AccountException("Couldn't find account id="
						+ accountId);
			}
			return password;
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to fetch the name of the account whose id is "
							+ accountId + ": caught:" + e, e);
		}
	}

	protected long[] listAccountIds() throws AccountException {
		try {
			// Ids are gathered in a Vector under the connection lock and then copied out; an empty
			// table gives an empty array.
			String query = "SELECT " + uidColumn + " FROM " + tableName;
			Connection connection = accountConnector.getConnection();
			Vector resVec = new Vector();
			Statement st = null;
			ResultSet resultSet = null;
			synchronized (connection) {
				try {
					st = connection.createStatement();
					resultSet = st.executeQuery(query);
					while (resultSet.next()) {
						Long id = new Long(resultSet.getLong(1));
						resVec.add(id);
					}
				} finally {
					if (resultSet != null) {
						resultSet.close();
					}
					if (st != null) {
						st.close();
					}
				}
			}
			long[] resArray = new long[resVec.size()];
			for (int i = 0; i < resVec.size(); i++) {
				resArray[i] = ((Long) resVec.get(i)).longValue();
			}
			return resArray;
		} catch (SQLException e) {
			accountConnector.resetConnection();
			throw new AccountException(
					"Unable to load account identifiers from database: caught:"
							+ e, e);
		}
	}

	protected void restoreAccount(long accountId, String encryptedAccountName,
			String encryptedAccountPassword) throws AccountException {
		try {
			// Refuses to overwrite an id that already has a row.
			if (fetchAccountName(accountConnector.getConnection(), accountId) != null) {
				throw new AccountException(
						"Unable to create new account with identifier: "
								+ accountId
								+ ". Another account with the same identifier already exists.");
			}
			// encodeData is false, so the values are inserted verbatim and values from
			// getAccountName and getAccountPassword can be written back unchanged; the strategy
			// argument does not affect this insert.
			insertAccount(accountConnector.getConnection(), accountId,
					encryptedAccountName, encryptedAccountPassword, false,
					1); // if restored it was saved unicode name.
		} catch (SQLException e) {
			accountConnector.resetConnection();
			e.printStackTrace();
			throw new AccountException(
					"Unable to save specified account id=[" + accountId
							+ "] into database: caught:" + e, e);
		}
	}

	// =========================== util methods.
	private long authenticate(Connection connection, String login,
			String password, int encodingStrategy) throws SQLException,
			AccountException, LoginFailedException {
		// The whole query and comparison run under the connection lock shared with the other
		// statement helpers.
		synchronized (connection) {
			Statement st = null;
			ResultSet rs = null;
			long accountId = -1;

			// The login gets the same prefix it would have been stored with; it is then
			// Base64-encoded in the query to match the stored column.
			String encodedLogin = encodeAccountName(login, encodingStrategy);

			try {
				// the login is Base64 encoded before being put into the query
				String sqlCmd = "SELECT " + uidColumn + ", " + passwordColumn
						+ " FROM " + tableName + " WHERE " + nameColumn
						+ " = '" + encodeBase64(encodedLogin, encodingStrategy)
						+ "'";
				st = connection.createStatement();
				rs = st.executeQuery(sqlCmd);
				// No row raises AccountException, which login catches to try the other strategy.
				if (!rs.next()) {
					throw new AccountException("No corresponding account");
				}
				accountId = rs.getLong(1);
				String expectedPassword = rs.getString(2);
				String decoded;
				try {
					// One Base64 decode undoes the encoding added at insert, leaving the digest
					// text that digestString produces.
					decoded = decodeBase64(expectedPassword, encodingStrategy);
				} catch (Base64FormatException e) {
					throw new AccountException(
							"Uncorrect encoding of the password for account name="
									+ login
									+ ". This should not occur except if the database has been messed with",
							e);
				}
				// A wrong password raises LoginFailedException here, a different exception from
				// the missing-row case.
				if (decoded == null
						|| !passwordMatches(decoded, password, encodingStrategy)) {
					throw new LoginFailedException(
							"Invalid login or password for account " + login);
				}
			} finally {
				// Result set and statement are closed even when a check above throws.
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
			return accountId;
		}
	}

	private String buildAuthenticationKey(long accountId) {
		return "jdbc=" + accountId;
	}

	private long parseAuthenticationKey(String authenticationKey)
			throws AccountException {
		// Keys must begin with the five characters "jdbc="; "jdbc=42" parses to 42, while
		// "jdbc=abc" or "jdbc=" raises AccountException.
		if (!authenticationKey.startsWith("jdbc=")) {
			throw new AccountException("Authentication key: ["
					+ authenticationKey
					+ "] not recognised by JdbcAccountHandler");
		}
		try {
			return Long.parseLong(authenticationKey.substring(5, authenticationKey.length()));
		} catch (NumberFormatException e) {
			throw new AccountException(
					"Unable to build JDBC account identifier from key: ["
							+ authenticationKey + "]", e);
		}

	}

	private boolean passwordMatches(String digestedPassword,
			String passwordToCompare, int encodingStrategy) {
		// The typed password is digested with the same strategy as the stored one, and null on
		// either side counts as a mismatch.
		String digestedPasswordToCompare = digestString(passwordToCompare,
				encodingStrategy);
		return digestedPassword != null && digestedPasswordToCompare != null
				&& digestedPasswordToCompare.equals(digestedPassword);

	}

	private String digestString(String string, int encodingStrategy) {
		// MessageDigest keeps state between calls, so the lock and the reset stop one caller's
		// bytes mixing into another's hash.
		synchronized (digest) {
			digest.reset();
			try {
				String charset = "UTF-8"; // UTF-8 Unicode Strategy
				if (encodingStrategy == 0) {
					// Default ISO8859-1 Strategy
					charset = "ISO8859_1";
				}
				// The strategy only changes how the password becomes bytes; the hash bytes are
				// always turned into text with mode 1.
				byte[] bytes = string.getBytes(charset);
				return base64Encode(digest.digest(bytes), 1);
			} catch (IOException e) {
				// we cannot return any string.
				return null;
			}
		}
	}

	private String encodeAccountName(String accountName, int encodingStrategy) {
		// For strategy 1, "bob" becomes "CALREVIK_UNICODE_STRATEGY_PREFIXbob"; strategy 0 leaves
		// it as "bob".
		if (encodingStrategy == 1) {
			return "CALREVIK_UNICODE_STRATEGY_PREFIX" + accountName;
		} else {
			return accountName;
		}
	}

	private boolean hasUnicodePrefix(String accountName) {
		// A null name, such as one from a missing row, is treated as unprefixed.
		if (accountName != null) {
			return accountName
					.startsWith("CALREVIK_UNICODE_STRATEGY_PREFIX");
		} else {
			return false;
		}
	}

	private String decodeAccountName(String accountName, int encodingStrategy) {
		// Strategy 1 yields null for a name without the prefix, so callers check hasUnicodePrefix
		// first.
		if (encodingStrategy == 1) {
			if (!hasUnicodePrefix(accountName)) {
				return null;
			}
			return accountName
					.substring("CALREVIK_UNICODE_STRATEGY_PREFIX".length());
		} else {
			return accountName;
		}
	}

	private void insertAccount(Connection connection, long accountId,
			String accountName, String accountPassword, boolean encodeData,
			int encodingStrategy) throws SQLException {
		synchronized (connection) {
			// The connector caches the prepared statement by its SQL text, so repeated inserts
			// reuse one statement until the connection is dropped.
			PreparedStatement st = accountConnector.prepareCached(
					connection, "INSERT INTO " + tableName + " (" + uidColumn
							+ "," + nameColumn + "," + passwordColumn + ") "
							+ "VALUES (?,?,?)");
			try {
				bindAccountParameters(st, true, accountId, accountName,
						accountPassword, encodeData, encodingStrategy);
			} catch (SQLException e) {
				// Only a duplicate error for an id that already has a row turns into an update;
				// any other error is rethrown. What counts as a duplicate depends on the
				// connector's configured SQLState or message text.
				if (accountConnector.isDuplicateTupleError(e)
						&& fetchAccountName(connection, accountId) != null) {
					// it may be a table with unique names for account so we must update
					updateAccountRow(connection, accountId, accountName,
							accountPassword);
				} else {
					throw e;
				}
			}
		}
	}

	private void updateAccountRow(Connection connection, long accountId,
			String accountName, String accountPassword) throws SQLException {
		synchronized (connection) {
			// The update always Base64-encodes the name and password with strategy 1, whatever
			// form they came in.
			PreparedStatement st = accountConnector.prepareCached(
					connection, "UPDATE " + tableName + " SET " + nameColumn
							+ " = ?, " + passwordColumn + " = ?  WHERE "
							+ uidColumn + " = ? ");
			try {
				bindAccountParameters(st, false, accountId, accountName,
						accountPassword, true, 1);
			} catch (SQLException e) {
				throw e;
			}
		}
	}

	private void bindAccountParameters(PreparedStatement st,
			boolean bindByPosition, long accountId, String accountName,
			String accountPassword, boolean encodeData, int encodingStrategy)
			throws SQLException {
		// Parameters are cleared first because the statement comes from the shared cache and may
		// still hold values from an earlier call.
		st.clearParameters();
		String encodedName = accountName;
		String encodedPassword = accountPassword;
		if (encodeData) {
			encodedName = encodeBase64(accountName, encodingStrategy);
			encodedPassword = encodeBase64(accountPassword, encodingStrategy);
		}
		// INSERT takes id, name, password in that order while UPDATE takes name, password, id, so
		// the flag picks the matching order.
		if (bindByPosition) {
			st.setLong(1, accountId);
			st.setString(2, encodedName);
			st.setString(3, encodedPassword);
		} else {
			st.setString(1, encodedName);
			st.setString(2, encodedPassword);
			st.setLong(3, accountId);
		}
		st.execute();
	}

	private String fetchAccountName(Connection connection, long accountId)
			throws SQLException {
		String query = "SELECT " + nameColumn + " FROM " + tableName
				+ " WHERE " + uidColumn + " = " + accountId;
		// Null means no row with that id.
		String encoded = queryString(connection, query);

		if (encoded != null) {
			try {
				// A UTF-8 decode that shows the prefix marks a strategy 1 row, returned with the
				// prefix kept; otherwise the value is decoded again as ISO8859-1.
				String decoded = decodeBase64(encoded, 1);
				if (hasUnicodePrefix(decoded)) {
					return decoded;
				}
			} catch (Base64FormatException e) {
				// ignore and next method.
			}
			try {
				return decodeBase64(encoded, 0);
			} catch (Base64FormatException e) {
				// the database has been messed with.
				logger.logError("Uncorrect login name encoding for account="
						+ accountId);
				// A name that fails both decodes is logged and treated like a missing row.
				logger.logStackTrace(e);
			}
		}
		return null;
	}

	private String queryString(Connection connection, String query)
			throws SQLException {
		// Returns the first column of the first row only, or null when the query finds no row.
		String res = null;
		synchronized (connection) {
			Statement st = null;
			ResultSet rs = null;
			try {
				st = connection.createStatement();
				rs = st.executeQuery(query);
				if (rs.next()) {
					res = rs.getString(1);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
		}
		return res;
	}

	private boolean accountNameExists(Connection connection, String name)
			throws SQLException {
		synchronized (connection) {
			Statement st = null;
			ResultSet rs = null;
			try {
				st = connection.createStatement();
				// Escape processing is turned off so the driver sends the built query text without
				// rewriting escape syntax.
				st.setEscapeProcessing(false);
				rs = st
						.executeQuery("SELECT "
								+ passwordColumn
								+ " FROM "
								+ tableName
								+ " WHERE "
								+ nameColumn
								+ " = '"
								+ encodeBase64(name,
										1) + "'");
				// A row whose password column is null counts as no account.
				if (rs.next()) { // if there is a password then there is an account
					if (rs.getString(1) != null)
						return true;
				}
				return false;
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
		}
	}

	private void deleteAccountRow(Connection connection, long accountId)
			throws SQLException {
		synchronized (connection) {
			// The statement is closed in the finally block whether or not the delete succeeds.
			Statement st = connection.createStatement();
			try {
				st.execute("DELETE FROM " + tableName + " WHERE " + uidColumn
						+ " = " + accountId);
			} catch (SQLException e) {
				throw e;
			} finally {
				st.close();
			}
		}
	}

	/**
	 * The stream-based encoder writes the Base64 bytes to an in-memory buffer; mode only picks the
	 * charset used to turn that buffer into a String.
	 */
	private String base64Encode(byte[] bytes, int mode) throws IOException {
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Base64Encoder encoder = new Base64Encoder(in, out);
			encoder.process();
			String charset = "UTF-8";
			if (mode == 0){
				charset = "ISO8859_1";
			}
			return out.toString(charset);
	}

	// utils methods
	private String encodeBase64(String name, int encodingStrategy) {
		// Text becomes bytes in the strategy's charset before encoding; the result stays null only
		// if that charset is unsupported.
		String charset = "UTF-8";
		if (encodingStrategy == 0 ){
			charset = "ISO8859_1";
		}
		String result = null;
		try {
			result = new Base64Encoder(name.getBytes(charset)).processString(charset);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	
	private String decodeBase64(String name, int encodingStrategy) throws Base64FormatException{
		// Decodes in the strategy's charset; Base64FormatException reaches the caller, which lets
		// fetchAccountName try the other strategy.
		String charset = "UTF-8";
		if (encodingStrategy == 0 ){
			charset = "ISO8859_1";
		}
		String result = null;
		try {
			result = new Base64Decoder(name.getBytes(charset)).processString(charset);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
}
