package calrevik.server.user;

import java.util.Properties;

import calrevik.securityapi.AuthenticationProvider;
import calrevik.util.PropsUtil;

/**
 * Creates the parts of the account store: the database connection, the store of
 * accounts and queries, and the built-in authentication providers. The built-in
 * providers are configured by the system properties (server.conf and user.conf).
 */
class ProviderFactory {

	/**
	 * Name of the JDBC driver class; an Oracle driver selects the Oracle query store.
	 */
	private static final String JDBC_CLASS_PROPERTY = "calrevik.user.jdbcClass";

	static JdbcConnector createConnectionPool(Properties props) throws AccountException {
		return new JdbcConnector(props);
	}

	static SqlAccountStorage createStore(JdbcConnector connector, Properties props) throws AccountException {
		if (props.getProperty(JDBC_CLASS_PROPERTY, "").startsWith("oracle.")) {
			return new OracleQueryStore(connector);
		}
		return new SqlAccountStorage(connector);
	}

	static JdbcAccountHandler createStoreAdapter(JdbcConnector connector) throws AccountException {
		return new JdbcAccountHandler(connector);
	}

	/**
	 * @param builtinName "jdbc" or "ldap"
	 */
	static AuthenticationProvider getProvider(String builtinName) throws AccountException {
		Properties props = System.getProperties();
		if ("ldap".equals(builtinName)) {
			return new LdapAccountHandler(props.getProperty("calrevik.user.ldap.host", "localhost"),
				props.getProperty("calrevik.user.ldap.dn", ""),
				props.getProperty("calrevik.user.ldap.port", "389"),
				props.getProperty("calrevik.user.ldap.userAttribute", "uid"),
				PropsUtil.isTrue(props.getProperty("calrevik.user.ldap.verify", "No")),
				PropsUtil.isTrue(props.getProperty("calrevik.user.ldap.domainMode", "No")),
				props.getProperty("calrevik.user.ldap.domain", ""));
		}
		return createStoreAdapter(createConnectionPool(props));
	}
}
