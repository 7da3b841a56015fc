/*
 * RMI skeleton for the embedded-object data stream. It maps an incoming call to either closeStream
 * or writeChunk on an RmiEmbeddedObjDataStreamProxy, reading the chunk's byte array from the call
 * when one is needed, and then opens an empty normal result stream. Operations are resolved as in
 * the other skeletons: a negative number selects by method hash, and a non-negative one requires
 * the matching interface hash.
 */
package calrevik.rmiapi;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class RmiEmbeddedObjDataStreamProxy_Skel
implements Skeleton {
    /**
     * Index 0 is closeStream and index 1 is writeChunk, which are the numbers the switch below
     * uses.
     */
    private static final Operation[] operations = new Operation[]{new Operation("void closeStream()"), new Operation("void writeChunk(byte[])")};

    public void dispatch(Remote remote, RemoteCall remoteCall, int n, long l) throws Exception {
        // a negative operation number means the method is identified by its hash
        if (n < 0) {
            if (l == -187951201303853007L) {
                n = 0;
            } else if (l == 3300046261387791597L) {
                n = 1;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else if (l != -7207477170290399571L) {
            throw new SkeletonMismatchException("interface hash mismatch");
        }
        RmiEmbeddedObjDataStreamProxy proxy = (RmiEmbeddedObjDataStreamProxy) remote;
        switch (n) {
            case 0: {
                // closeStream takes no arguments, so the input stream is released without reading
                // anything.
                remoteCall.releaseInputStream();
                proxy.closeStream();
                try {
                    remoteCall.getResultStream(true);
                    return;
                }
                catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            }
            case 1: {
                byte[] byArray;
                try {
                    // The whole chunk arrives as one serialized byte array.
                    byArray = (byte[])remoteCall.getInputStream().readObject();
                }
                catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally {
                    remoteCall.releaseInputStream();
                }
                // Called only after the stream was released, so a chunk is never written while the
                // arguments are still being read.
                proxy.writeChunk(byArray);
                try {
                    remoteCall.getResultStream(true);
                    return;
                }
                catch (IOException iOException) {
                    throw new MarshalException("error marshalling return", iOException);
                }
            }
        }
        // Only a non-negative operation number other than 0 or 1 reaches this line.
        throw new UnmarshalException("invalid method number");
    }

    public Operation[] getOperations() {
        try {
            return (Operation[])operations.clone();
        }
        catch (Throwable throwable) {
            throw RmiEmbeddedObjDataStreamProxy_Skel.sneakyThrow(throwable);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
