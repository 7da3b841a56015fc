package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote stream into which the server pushes the content of an embedded
 * object, chunk by chunk.
 */
public interface RmiEmbeddedObjDataStream extends Remote {
    void closeStream() throws RemoteException;

    void writeChunk(byte[] chunk) throws RemoteException, RmiApiException;
}
