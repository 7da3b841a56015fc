/*
 * Server-side RMI skeleton that turns an incoming remote call into a direct call on an RmiNotifier
 * object. The RMI runtime passes dispatch an operation number and a hash. Dispatch resolves them
 * to one of the four entries in the operations table and reads that operation's arguments from the
 * call's input stream in parameter order. It then invokes the matching notifier method and opens
 * an empty result stream, since every operation returns void. Failures while reading arguments
 * surface as UnmarshalException, and failures while opening the result stream surface as
 * MarshalException.
 */
package calrevik.client;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import calrevik.data.Result;
import calrevik.data.CalrevikEvent;
import calrevik.rmiapi.RmiSession;

public final class RmiNotifier_Skel implements Skeleton {
    /**
     * Signatures of the remotely callable methods. The array index of each entry is the operation
     * number used by dispatch's switch, so this order, the hash-to-index mapping and the switch
     * cases must stay in step.
     */
    private static final Operation[] operations = {new Operation("void eventReceived(calrevik.rmiapi.RmiSession, long, calrevik.data.CalrevikEvent)"), new Operation("void queryCompleted(calrevik.rmiapi.RmiSession, long)"), new Operation("void queryRestored(calrevik.rmiapi.RmiSession, calrevik.client.QueryControl)"), new Operation("void resultsReceived(calrevik.rmiapi.RmiSession, long, java.lang.String, calrevik.data.Result[])")};

    /**
     * The int argument is the operation number. The long is a method hash when that number is
     * negative and an interface hash otherwise. Exceptions thrown by the notifier method itself
     * propagate unchanged out of dispatch.
     */
    public void dispatch(Remote remote, RemoteCall remoteCall, int i, long l) throws Exception {
        // Holds the long argument for the two operations that take one in second position,
        // queryCompleted and resultsReceived.
        long l2;
        // a negative operation number means the method is identified by its hash
        if (i < 0) {
            if (l == 1408698462180702275L) {
                i = 0;
            } else if (l == -1292073004312280071L) {
                i = 1;
            } else if (l == -7472191181282499482L) {
                i = 2;
            } else if (l == 6771850380487352371L) {
                i = 3;
            } else {
                // An unknown method hash is rejected before the target object is even cast.
                throw new UnmarshalException("invalid method hash");
            }
        } else if (l != -3289062275782982835L) {
            throw new SkeletonMismatchException("interface hash mismatch");
        }
        // The cast throws ClassCastException if the runtime hands over an object that does not
        // implement RmiNotifier.
        RmiNotifier notifier = (RmiNotifier) remote;
        switch (i) {
            case 0: {
                RmiSession rmiSession;
                long l3;
                CalrevikEvent calrevikEvent;
                ObjectInput objectInput;
                try {
                    // Arguments are read in the same order as the parameters in the signature: the
                    // session object, then the primitive long via readLong, then the event object.
                    objectInput = remoteCall.getInputStream();
                    rmiSession = (RmiSession)objectInput.readObject();
                    l3 = objectInput.readLong();
                    calrevikEvent = (CalrevikEvent)objectInput.readObject();
                }
                catch (IOException iOException) {
                    throw new UnmarshalException("error unmarshalling arguments", iOException);
                }
                catch (ClassNotFoundException classNotFoundException) {
                    throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
                }
                finally {
                    // The input stream is released whether or not reading succeeded, and before
                    // the notifier runs, so the call can move on to writing its reply.
                    remoteCall.releaseInputStream();
                }
                // Reached only after every argument was read. If this method throws, no result
                // stream is opened here.
                notifier.eventReceived(rmiSession, l3, calrevikEvent);
                try {
                    // Passing true asks for a normal, non-exceptional return. Nothing is written
                    // to it because the method is void.
                    remoteCall.getResultStream(true);
                    return;
                }
                catch (IOException iOException) {
                    throw new MarshalException("error marshalling return", iOException);
                }
            }
            case 1: {
                RmiSession rmiSession;
                ObjectInput objectInput;
                try {
                    objectInput = remoteCall.getInputStream();
                    rmiSession = (RmiSession)objectInput.readObject();
                    l2 = objectInput.readLong();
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
                notifier.queryCompleted(rmiSession, l2);
                try {
                    remoteCall.getResultStream(true);
                    return;
                }
                catch (IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
            }
            case 2: {
                RmiSession rmiSession;
                QueryControl queryControl;
                ObjectInput objectInput;
                try {
                    objectInput = remoteCall.getInputStream();
                    rmiSession = (RmiSession)objectInput.readObject();
                    // QueryControl arrives as a serialized object, whereas the other operations
                    // pass a primitive long in this position.
                    queryControl = (QueryControl)objectInput.readObject();
                }
                catch (IOException iOException) {
                    throw new UnmarshalException("error unmarshalling arguments", iOException);
                }
                catch (ClassNotFoundException classNotFoundException) {
                    throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
                }
                finally {
                    remoteCall.releaseInputStream();
                }
                notifier.queryRestored(rmiSession, queryControl);
                try {
                    remoteCall.getResultStream(true);
                    return;
                }
                catch (IOException iOException) {
                    throw new MarshalException("error marshalling return", iOException);
                }
            }
            case 3: {
                RmiSession rmiSession;
                String string;
                Result[] resultArray;
                ObjectInput objectInput;
                try {
                    objectInput = remoteCall.getInputStream();
                    rmiSession = (RmiSession)objectInput.readObject();
                    l2 = objectInput.readLong();
                    string = (String)objectInput.readObject();
                    // The string and the Result array each arrive as one serialized object after
                    // the long.
                    resultArray = (Result[])objectInput.readObject();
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
                notifier.resultsReceived(rmiSession, l2, string, resultArray);
                try {
                    remoteCall.getResultStream(true);
                    return;
                }
                catch (IOException iOException) {
                    throw new MarshalException("error marshalling return", iOException);
                }
            }
        }
        // Only a non-negative operation number outside 0 to 3 gets here, because each case either
        // returns or throws.
        throw new UnmarshalException("invalid method number");
    }

    /**
     * Returns a copy of the table so callers can overwrite or reorder entries without touching the
     * shared static array.
     */
    public Operation[] getOperations() {
        try {
            return (Operation[])operations.clone();
        }
        catch (Throwable throwable) {
            // sneakyThrow is declared to return RuntimeException so this line compiles as a throw,
            // while the caught throwable itself is what actually propagates.
            throw RmiNotifier_Skel.sneakyThrow(throwable);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
