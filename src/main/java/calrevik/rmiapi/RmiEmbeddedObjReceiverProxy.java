/*
 * Bridges the server's remote callbacks to a client's local embedded-object receiver. A
 * transmission starts when the local receiver returns an OutputStream; that stream is then wrapped
 * in a newly exported RmiEmbeddedObjDataStreamProxy, which the server writes chunks into.
 */
package calrevik.rmiapi;

import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import calrevik.data.Attribute;
import calrevik.data.EmbeddedObjectReference;

/**
 * Exported embedded object receiver forwarding the calls of the server to a
 * local receiver; the stream it returns writes into the local stream.
 */
public class RmiEmbeddedObjReceiverProxy extends UnicastRemoteObject
    implements RmiEmbeddedObjReceiver {
    private LocalEmbeddedObjReceiver receiver;

    public RmiEmbeddedObjReceiverProxy(LocalEmbeddedObjReceiver receiver) throws RemoteException, RmiConfigurationException {
        super(0, ECIRmiSocketFactories.access().getClientFactory(), ECIRmiSocketFactories.access().getServerFactory());
        this.receiver = receiver;
    }

    public RmiEmbeddedObjDataStream initObjectTransmission(EmbeddedObjectReference reference, String name, int mimeType,
        Attribute[] attributes) throws RemoteException {
        OutputStream out = receiver.initObjectTransmission(reference, name, mimeType, attributes);
        // A null stream from the local receiver declines the object; null is returned to the
        // server and no stream is exported.
        if (out == null) {
            return null;
        }
        try {
            // Each transmission gets its own exported stream.
            return new RmiEmbeddedObjDataStreamProxy(out);
        } catch (RmiConfigurationException e) {
            // The remote interface only permits RemoteException, so a socket-factory setup failure
            // is wrapped in one.
            throw new RemoteException("Unable to export the embedded object stream", e);
        }
    }

    public void retrievalError(EmbeddedObjectReference reference, int errorCode) throws RemoteException {
        // Forwarded unchanged; no stream is created for a failed retrieval.
        receiver.retrievalError(reference, errorCode);
    }
}
