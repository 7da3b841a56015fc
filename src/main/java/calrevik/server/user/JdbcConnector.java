package calrevik.server.user;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import calrevik.server.TrimmerLog;
import calrevik.util.PropsUtil;
import calrevik.util.ServerConfig;

/**
 * Manages the JDBC connection to the login database and caches prepared
 * statements.
 */
public class JdbcConnector {

	/**
	 * JDBC prepared statements cache. 
	 */
	private Hashtable statementCache;
	private Properties properties; 
	
	/**
	 * canonical path of the context directory, passed to the JDBC URL pattern.
	 */
	private String canonicalContextDir = null;

	/**
	 * JDBC connection to the database.
	 */
	private Connection connection = null;

	/** Does the driver use XOPEN exceptions (SQLState codes)? */
	private boolean usesXOpen = false;

	private String duplicateTupleError = "";
	
	private String primaryKeyLabel;
	private String longTypeLabel;
	private String binaryTypeLabel;
	private String varCharLabel;
	private String noCacheLabel;
	private String uniqueLabel;
	private boolean createPrimaryKeyIndex;

	protected static final String CONTEXT_DIR_PROPERTY = "calrevik.fileContextDir";

	protected static final String DEFAULT_CONTEXT_DIR = "../contexts/";
	
	protected static final String JDBC_CLASS_PROPERTY = "calrevik.user.jdbcClass";

	/**
	 * Default value for property  JDBC_CLASS_PROPERTY="calrevik.user.jdbcClass".
	 * 
	 */
	protected static final String DEFAULT_JDBC_DRIVER = "com.mckoi.JDBCDriver";

	/**
	 * Set the properties for constructing a JDBC URL and initialize the
	 * connection manager.
	 */
	public JdbcConnector(Properties props) throws AccountException {
		properties = props; 
		// This must run before connect, which passes canonicalContextDir as URL parameter {2}.
		resolveContextDir();
		connect();
		statementCache = new Hashtable(11);
		// When true, isDuplicateTupleError compares the SQLState exactly; otherwise it searches
		// the message for duplicateTupleError.
		usesXOpen = PropsUtil.isTrue(props.getProperty("calrevik.user.useXOPEN", "No"));
		duplicateTupleError = props.getProperty("calrevik.user.duplicateTupleError", "");
		primaryKeyLabel = props.getProperty("calrevik.user.primaryKeyLabel", "UNIQUE PRIMARY KEY");
		longTypeLabel = props.getProperty("calrevik.user.longTypeLabel", "LONG");
		binaryTypeLabel = props.getProperty("calrevik.user.binaryTypeLabel", "VARBINARY");
		varCharLabel = props.getProperty("calrevik.user.varCharLabel", "VARCHAR(1024)");
		noCacheLabel = props.getProperty("calrevik.user.noCacheLabel", "");
		createPrimaryKeyIndex = PropsUtil.isTrue(props.getProperty("calrevik.user.primaryKeyCreateIndex", "No"));
		uniqueLabel = props.getProperty("calrevik.user.uniqueLabel", "");
	}

	public String getPrimaryKeyLabel() {
		return primaryKeyLabel;
	}
	public String getLongTypeLabel() {
		return longTypeLabel;
	}
	public String getBinaryTypeLabel() {
		return binaryTypeLabel;
	}
	public String getVarCharLabel() {
		return varCharLabel;
	}
	public String getNoCacheLabel() {
		return noCacheLabel;
	}
	public String getUniqueLabel() {
		return uniqueLabel;
	}
	public boolean isPrimaryKeyIndexed() {
		return createPrimaryKeyIndex;
	}

	/**
	 * connects if required to the database and returns the connection
	 * @throws AccountException
	 */
	public synchronized Connection getConnection() throws AccountException {
		// if no connection then the database is probably shut down.
		if (connection == null) {
			connect();
		}
		/**
		 * if the connection was lost, the connection 
		 * handler should try to reset the connection
		 * see resetConnection() method.
		 */ 
		return connection;
	}

	/**
	 * Closes the connection, dropping it if closing fails.
	 */
	public void resetConnection() {
		try {
			disconnect();
		} catch (SQLException e) {
			// Even when close fails, the connection is dropped so that the next getConnection
			// reconnects.
			connection = null;
		}
	}

	/**
	 * Closes the connection with the database, if some cached prepared 
	 * statements remain, they are closed.
	 *
	 */
	public void closeConnection() {
		try {
			disconnect();
		} catch (SQLException e) {
			TrimmerLog.dumpException(e);
			connection = null;
		}
	}

	/**
	 * Returns true is the exception is an error related to a duplicate tuple insertion.
	 * @param e the exception to test.
	 * @return true if  the exception is an error related to a duplicate tuple insertion
	 * according to the stored value of errorstate (that depends on the bdd soft underlying
	 * the connection).
	 */
	public boolean isDuplicateTupleError(SQLException e) {
		if (usesXOpen) {
			return e.getSQLState().equals(duplicateTupleError);
		} else {
			return e.getMessage().indexOf(duplicateTupleError) > -1;
		}
	}

	/**
	 * Prepares the specified statement and put it into a cache.
	 * @param conn the connection
	 * @param stmt the statement to prepare
	 * @return the prepared statement
	 * @throws SQLException if an error occurs.
	 */
	public PreparedStatement prepareCached(Connection conn, String stmt)
			throws SQLException {
		// Keyed by SQL text only. A cached statement belongs to the connection that prepared it;
		// disconnect empties the cache, so after a reconnect statements are prepared anew.
		PreparedStatement prepStmt = (PreparedStatement) statementCache
				.get(stmt);
		if (prepStmt == null) {
			prepStmt = conn.prepareStatement(stmt);
			statementCache.put(stmt, prepStmt);
		}
		return prepStmt;
	}

	/**
	 * Remove the specified prepared statement from the cache and close it.
	 * @param conn
	 * @param stmt
	 * @throws SQLException
	 */
	public void uncacheStatement(Connection conn, String stmt)
			throws SQLException {
		PreparedStatement prepStmt = (PreparedStatement) statementCache
				.get(stmt);
		statementCache.remove(stmt);
		prepStmt.close();
	}

	/**
	 * Closes all the prepared statements in cache.
	 */
	private void closeCachedStatements() {
		Enumeration e = statementCache.elements();
		// Replaced before closing, so lookups from now on start from an empty cache.
		statementCache = new Hashtable(11);

		while (e.hasMoreElements()) {
			PreparedStatement cached_stmt = (PreparedStatement) e.nextElement();
			try {
				cached_stmt.close();
			} catch (SQLException e2) {
			}
		}
	}

	/**
	 * Create the JDBC connection to be used when storing and checking for
	 * users.
	 * @throws AccountException if the JDBC driver is not in the classpath, or if it fails to install or
	 * it fails to create a connection with  the database.
	 */
	private void connect() throws AccountException {
		try {
			// create the jdbc driver
			Class.forName(properties.getProperty("calrevik.user.jdbcClass", DEFAULT_JDBC_DRIVER));
		} catch (ClassNotFoundException e) {
			throw new AccountException("Unable to find JDBC driver: "
					+ properties.getProperty("calrevik.user.jdbcClass", "RmiJdbc.RJDriver")
					+ "RmiJdbc proxy server, caught exception: "
					+ e.toString(), e);
		}

		// parameters of the configured JDBC URL pattern
		Object url_params[] = new Object[3];

		String registryHost = properties.getProperty("calrevik.server.rmi.registryHost");
		if (registryHost == null) {
			try {
				registryHost = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				throw new AccountException(
						"Unable to find RmiJdbc proxy server, caught exception: "
								+ e.toString(), e);
			}
		}
		url_params[0] = registryHost;
		url_params[1] = properties.getProperty("calrevik.server.rmi.registryPort", Integer.toString(1099));
		url_params[2] = canonicalContextDir;

		// The JDBC url is specified in the configuration file.
		String dbUrl = properties.getProperty("calrevik.user.jdbcUrl");
		if (dbUrl == null) {
			throw new AccountException(
					"Unable to find property [calrevik.user.jdbcUrl] in server.conf");
		}
		String jdbcUrl = MessageFormat.format(dbUrl, url_params);

		// obtain connection to the database.
		try {
			connection = DriverManager.getConnection(jdbcUrl, properties
					.getProperty("calrevik.user.admin", ""), properties
					.getProperty("calrevik.user.password", ""));
		} catch (Exception e) {
			throw new AccountException(
					"Unable to connect with database manager\n[" + jdbcUrl
							+ "]\ncaught exception: " + e.toString()
							+ "\nTip: start database manager using the aODatabase command.", e);
		}
	}

	/**
	 * Close the JDBC connection.
	 * @throws SQLException
	 */
	private synchronized void disconnect() throws SQLException {
		// Avoid to throw exception if no connection.
		if (connection == null) { // was already disconnected. just return
			return;
		}
		// Taking the connection lock waits for any statement running under it to finish before
		// closing.
		synchronized (connection) {
			closeCachedStatements();
			if (connection != null) {
				connection.close();
			}
			connection = null;
		}
	}

	/**
	 * this module sets the canonical path of the specified context directory
	 * or root directory for managing logins.
	 * 
	 * @throws AccountException
	 */
	private void resolveContextDir() throws AccountException {
		// The path is tried first relative to the server root, then as given. The write check
		// applies only to the second form. If neither is a directory, the root-relative path is
		// kept. If canonicalization fails, {2} becomes empty.
		String fileContextDir = properties.getProperty(CONTEXT_DIR_PROPERTY, DEFAULT_CONTEXT_DIR);
		// the root folder may have been specified.
		File rootContextDir = new File(ServerConfig.getRoot(),
				fileContextDir);

		if (!rootContextDir.isDirectory()) { // was it a relative or an absolute
			// path
			File try2rootContextDir = new File(fileContextDir);
			if (try2rootContextDir.isDirectory()) { // It was already an absolute
				// path.
				rootContextDir = try2rootContextDir;
				if (!rootContextDir.canWrite()) {
					throw new AccountException(
							"Unable to startup: "
									+ "the running java virtual machine "
									+ "has insufficient privileges on the root directory:"
									+ fileContextDir);
				}
			}
		}
		try {
			canonicalContextDir = rootContextDir.getCanonicalPath();
		} catch (IOException ioex) {
			canonicalContextDir = "";
		}
	}
}
