package calrevik.rmiapi;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import calrevik.rmiapi.impl.RmiSslContextFactory;
import calrevik.rmiapi.impl.SslServerSocketFactory;

/**
 * Socket factories with which the remote objects are exported: SSL ones when
 * {@link ECIRmiProperties} enables SSL, otherwise none (null makes RMI use its
 * plain sockets).
 */
public class ECIRmiSocketFactories {
    private static ECIRmiSocketFactories instance = null;

    /** The settings the factories were made for. */
    private String settings;

    private RMIClientSocketFactory clientFactory = null;

    private RMIServerSocketFactory serverFactory = null;

    private ECIRmiSocketFactories() throws RmiConfigurationException {
        settings = currentSettings();
        if (ECIRmiProperties.isRmiSslEnabled()) {
            // fails now rather than at the first connection when the keystore is wrong
            RmiSslContextFactory.createSslContext();
            clientFactory = new SslClientSocketFactory();
            serverFactory = new SslServerSocketFactory();
        }
    }

    /**
     * @return the factories matching the current settings of {@link ECIRmiProperties}
     */
    public static synchronized ECIRmiSocketFactories access() throws RmiConfigurationException {
        if (instance == null || !instance.settings.equals(currentSettings())) {
            instance = new ECIRmiSocketFactories();
        }
        return instance;
    }

    private static String currentSettings() {
        return ECIRmiProperties.isRmiSslEnabled() + " " + ECIRmiProperties.getRmiSslKeyStore() + " "
            + ECIRmiProperties.getRmiSslKeyStorePassword();
    }

    public RMIClientSocketFactory getClientFactory() {
        return clientFactory;
    }

    public RMIServerSocketFactory getServerFactory() {
        return serverFactory;
    }

    /**
     * Client side of {@link SslServerSocketFactory}: opens SSL sockets with the
     * keystore of the calling side. It travels with the stubs.
     */
    static class SslClientSocketFactory implements RMIClientSocketFactory, Serializable {
        public Socket createSocket(String host, int port) throws IOException {
            try {
                return RmiSslContextFactory.createSslContext().getSocketFactory().createSocket(host, port);
            } catch (RmiConfigurationException e) {
                IOException ioException = new IOException(e.getMessage());
                ioException.initCause(e);
                throw ioException;
            }
        }

        public boolean equals(Object o) {
            return o != null && o.getClass().equals(getClass());
        }

        public int hashCode() {
            return getClass().hashCode();
        }
    }
}
