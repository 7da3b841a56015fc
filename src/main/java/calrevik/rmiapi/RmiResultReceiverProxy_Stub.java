/*
 * Client-side RMI stub that forwards each RmiResultReceiver call to the remote receiver behind a
 * RemoteRef. Each public method boxes its long argument and packs all arguments into an array in
 * declared order. It then passes them, with a Method resolved once in the static block and a fixed
 * method hash, to the shared invoke helper. That helper calls ref.invoke and narrows any exception
 * to what the interface declares.
 */
package calrevik.rmiapi;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import calrevik.client.QueryControl;
import calrevik.data.CalrevikEvent;
import calrevik.data.Result;

/**
 * Stub of {@link RmiResultReceiverProxy} (stub protocol 1.2), written for this
 * version of {@link RmiResultReceiver}: the hashes are those of its methods.
 * The server knows the built-in receiver by the name of this class.
 */
public final class RmiResultReceiverProxy_Stub extends RemoteStub
    implements RmiResultReceiver {
    private static final long serialVersionUID = 2L;

    /**
     * Resolved once at class load and reused on every call, always paired with the hash that
     * matches the same signature.
     */
    private static Method eventReceivedMethod;
    private static Method queryCompletedMethod;
    private static Method queryRestoredMethod;
    private static Method resultsReceivedMethod;

    static {
        // If any of the four signatures is no longer on the interface, class initialization fails
        // with NoSuchMethodError and the stub cannot be used at all.
        try {
            eventReceivedMethod = RmiResultReceiver.class.getMethod("eventReceived",
                new Class[] {RmiSession.class, Long.TYPE, CalrevikEvent.class});
            queryCompletedMethod = RmiResultReceiver.class.getMethod("queryCompleted",
                new Class[] {RmiSession.class, Long.TYPE});
            queryRestoredMethod = RmiResultReceiver.class.getMethod("queryRestored",
                new Class[] {RmiSession.class, QueryControl.class});
            resultsReceivedMethod = RmiResultReceiver.class.getMethod("resultsReceived",
                new Class[] {RmiSession.class, Long.TYPE, String.class, Result[].class});
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public RmiResultReceiverProxy_Stub(RemoteRef ref) {
        super(ref);
    }

    public void eventReceived(RmiSession p0, long p1, CalrevikEvent p2) throws RemoteException {
        // The primitive long is boxed because the parameter array holds objects, and the order
        // must follow the declared parameters.
        invoke(eventReceivedMethod, new Object[] {p0, new Long(p1), p2}, -7808745616003854468L);
    }

    public void queryCompleted(RmiSession p0, long p1) throws RemoteException {
        invoke(queryCompletedMethod, new Object[] {p0, new Long(p1)}, -6009894322090949656L);
    }

    public void queryRestored(RmiSession p0, QueryControl p1) throws RemoteException {
        invoke(queryRestoredMethod, new Object[] {p0, p1}, 3844453678941561104L);
    }

    public void resultsReceived(RmiSession p0, long p1, String p2, Result[] p3) throws RemoteException {
        invoke(resultsReceivedMethod, new Object[] {p0, new Long(p1), p2, p3}, -4119232878946838855L);
    }

    /**
     * Runtime and remote exceptions pass through unchanged; any other checked exception is not
     * declared by the interface methods, so it is wrapped in UnexpectedException, itself a
     * RemoteException.
     */
    private void invoke(Method method, Object[] params, long hash) throws RemoteException {
        try {
            ref.invoke(this, method, params, hash);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
