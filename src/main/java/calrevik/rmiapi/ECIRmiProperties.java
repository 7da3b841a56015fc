package calrevik.rmiapi;

import java.util.Properties;

/**
 * RMI settings shared by the server and its clients: whether RMI runs over
 * SSL, and the keystore holding the key and the trusted certificates.
 */
public class ECIRmiProperties {
    /** Property telling whether RMI runs over SSL (true/false). */
    private static final String SSL_ENABLED_PROPERTY = "calrevik.server.rmi.sslEnabled";

    /** Property naming the keystore file used for RMI over SSL. */
    private static final String SSL_KEYSTORE_PROPERTY = "calrevik.server.rmi.sslKeyStore";

    /** Property giving the password of the keystore. */
    private static final String SSL_KEYSTORE_PASSWORD_PROPERTY = "calrevik.server.rmi.sslKeyStorePassword";

    private static boolean rmiSslEnabled = false;

    private static String rmiSslKeyStore = null;

    private static String rmiSslKeyStorePassword = null;

    /**
     * Reads the RMI settings from the given properties.
     */
    public static void setProperties(Properties properties) {
        setRmiSslEnabled(Boolean.valueOf(properties.getProperty(SSL_ENABLED_PROPERTY, "false").trim()).booleanValue());
        setRmiSslKeyStore(properties.getProperty(SSL_KEYSTORE_PROPERTY));
        setRmiSslKeyStorePassword(properties.getProperty(SSL_KEYSTORE_PASSWORD_PROPERTY));
    }

    public static boolean isRmiSslEnabled() {
        return rmiSslEnabled;
    }

    public static void setRmiSslEnabled(boolean enabled) {
        rmiSslEnabled = enabled;
    }

    /**
     * @return the keystore file, or null when none is set
     */
    public static String getRmiSslKeyStore() {
        return rmiSslKeyStore;
    }

    public static void setRmiSslKeyStore(String keyStore) {
        rmiSslKeyStore = keyStore;
    }

    public static String getRmiSslKeyStorePassword() {
        return rmiSslKeyStorePassword;
    }

    public static void setRmiSslKeyStorePassword(String password) {
        rmiSslKeyStorePassword = password;
    }
}
