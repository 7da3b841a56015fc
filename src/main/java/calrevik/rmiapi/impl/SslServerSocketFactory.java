/*
 * RMI server socket factory that builds a fresh SSL context for each server socket and returns an
 * SslAcceptingServerSocket. That socket wraps accepted connections and requires client
 * authentication.
 */
package calrevik.rmiapi.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ssl.SSLSocketFactory;

import calrevik.rmiapi.RmiConfigurationException;

/**
 * Creates RMI server-side socket factory that accepts SSL socket connections.
 */
public class SslServerSocketFactory implements RMIServerSocketFactory {
    public ServerSocket createServerSocket(int port) throws IOException {
        
        SSLSocketFactory factory = null;
        try {
            factory = RmiSslContextFactory.createSslContext().getSocketFactory();
        } catch (RmiConfigurationException e) {
            // The interface only allows IOException, so the configuration error is wrapped and
            // kept as the cause.
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
        
        return new SslAcceptingServerSocket(this, port, factory);
    }
    
    public boolean equals(Object o) {
        if (o == null) {
            return (false);
        } else if (o == this) {
            return (true);
        } else if (!(o instanceof SslServerSocketFactory)) {
            return (false);
        }
        SslServerSocketFactory other = (SslServerSocketFactory) o;
        // Any two instances of exactly the same class compare equal.
        return getClass().equals(other.getClass());
    }

}
