package calrevik.rmiapi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import calrevik.data.Attribute;
import calrevik.data.EmbeddedObjectReference;

/**
 * Remote callback receiving an embedded object fetched by the server.
 */
public interface RmiEmbeddedObjReceiver extends Remote {
    /**
     * @return the stream the server writes the content into
     */
    RmiEmbeddedObjDataStream initObjectTransmission(EmbeddedObjectReference reference, String name, int mimeType,
        Attribute[] attributes) throws RemoteException;

    void retrievalError(EmbeddedObjectReference reference, int errorCode) throws RemoteException;
}
