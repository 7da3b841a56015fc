/*
 * Gives the server a remote target for an embedded object's bytes: each chunk it pushes is written
 * straight into a local OutputStream, and closeStream closes that stream.
 */
package calrevik.rmiapi;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exported stream writing the chunks pushed by the server into a local
 * <code>OutputStream</code>.
 */
public class RmiEmbeddedObjDataStreamProxy extends UnicastRemoteObject
    implements RmiEmbeddedObjDataStream {
    private OutputStream out;

    public RmiEmbeddedObjDataStreamProxy(OutputStream out) throws RemoteException, RmiConfigurationException {
        // Exported on an anonymous port with the SSL factories when SSL is enabled, plain sockets
        // otherwise.
        super(0, ECIRmiSocketFactories.access().getClientFactory(), ECIRmiSocketFactories.access().getServerFactory());
        this.out = out;
    }

    public void writeChunk(byte[] chunk) throws RemoteException, RmiApiException {
        try {
            out.write(chunk);
        } catch (IOException e) {
            // Write failures become RmiApiException so the server sees a refused call, not a
            // transport fault.
            throw new RmiApiException("Unable to write the embedded object chunk. Caught:" + e);
        }
    }

    public void closeStream() throws RemoteException {
        try {
            out.close();
        } catch (IOException e) {
            // The original IOException is kept as the cause.
            throw new RemoteException("Unable to close the embedded object stream", e);
        }
    }
}
