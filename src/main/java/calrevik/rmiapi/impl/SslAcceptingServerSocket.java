package calrevik.rmiapi.impl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Server socket that wraps every accepted connection in an SSL socket
 * requiring client authentication.
 * 
 * @see calrevik.rmiapi.impl.SslServerSocketFactory
 */
class SslAcceptingServerSocket extends ServerSocket {
    final SSLSocketFactory socketFactory;
    
    final SslServerSocketFactory owner;

    SslAcceptingServerSocket(SslServerSocketFactory owner, int port, SSLSocketFactory socketFactory) throws IOException {
        super(port);
        
        this.owner = owner;
        
        this.socketFactory = socketFactory;
    }

    public Socket accept() throws IOException {
        Socket socket = super.accept();

        // The accepted plain socket is layered with autoClose true, so closing the SSL socket also
        // closes it. getHostName may do a reverse lookup for every connection.
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, socket.getInetAddress().getHostName(),
            socket.getPort(), true);

        // since we are the server-side we are not in client mode.
        sslSocket.setUseClientMode(false);
        
        // The handshake fails unless the client presents a certificate the trust managers accept.
        sslSocket.setNeedClientAuth(true);
        
        return sslSocket;
    }
}
