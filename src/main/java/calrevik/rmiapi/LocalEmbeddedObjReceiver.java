package calrevik.rmiapi;

import java.io.OutputStream;
import java.rmi.RemoteException;

import calrevik.data.Attribute;
import calrevik.data.EmbeddedObjectReference;

/**
 * Local twin of {@link RmiEmbeddedObjReceiver}: a client implements it and
 * exports it through a {@link RmiEmbeddedObjReceiverProxy}.
 */
public interface LocalEmbeddedObjReceiver {
    OutputStream initObjectTransmission(EmbeddedObjectReference reference, String filename, int size,
        Attribute[] attributes) throws RemoteException;

    void retrievalError(EmbeddedObjectReference reference, int errorCode) throws RemoteException;
}
