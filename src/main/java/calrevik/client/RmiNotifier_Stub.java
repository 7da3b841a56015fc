/*
 * Forwards each call on the result-receiver interface to a remote object. Each of the four methods
 * packs its arguments into an Object array, boxing the long query id, and passes them to the
 * inherited remote reference. The call carries a reflected Method, and these are resolved once in
 * the static block. Runtime and remote exceptions reach the caller unchanged, and any other
 * checked exception is wrapped in UnexpectedException. A class or method that cannot be found
 * during initialization becomes an Error, which leaves the class unusable.
 */
package calrevik.client;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import calrevik.data.Result;
import calrevik.data.CalrevikEvent;
import calrevik.rmiapi.RmiResultReceiver;
import calrevik.rmiapi.RmiSession;

public final class RmiNotifier_Stub extends RemoteStub
    implements RmiResultReceiver, Remote {
    /**
     * Pins the serialized form of this class, so changing it stops earlier serialized instances
     * from being read back.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Set once during class initialization and shared by every instance; each one tells invoke
     * which interface method is being called.
     */
    private static Method eventReceivedMethod;
    private static Method queryCompletedMethod;
    private static Method queryRestoredMethod;
    private static Method resultsReceivedMethod;
    /**
     * Cache of loaded classes; each ternary below loads a class only while its field is still
     * null, so RmiResultReceiver and RmiSession are loaded once although all four lookups name
     * them.
     */
    static Class resultReceiverClass;
    static Class rmiSessionClass;
    static Class calrevikEventClass;
    static Class queryControlClass;
    static Class stringClass;
    static Class resultArrayClass;

    static {
        // Methods are looked up on the interface, not on this class, so the parameter lists must
        // match the interface signatures exactly; Long.TYPE stands for the primitive long
        // parameter.
        try {
            eventReceivedMethod = (( (resultReceiverClass != null)
                ? resultReceiverClass
                : (resultReceiverClass = loadClass(
                        "calrevik.rmiapi.RmiResultReceiver")) ).getMethod(
                    "eventReceived", new Class[] {
                        ((rmiSessionClass != null)
                            ? rmiSessionClass
                            : (rmiSessionClass = loadClass(
                                    "calrevik.rmiapi.RmiSession"))),
                        Long.TYPE,
                        ((calrevikEventClass != null)
                            ? calrevikEventClass
                            : (calrevikEventClass = loadClass(
                                    "calrevik.data.CalrevikEvent"))),
                    } ));

            queryCompletedMethod = (( (resultReceiverClass != null)
                ? resultReceiverClass
                : (resultReceiverClass = loadClass(
                        "calrevik.rmiapi.RmiResultReceiver")) ).getMethod(
                    "queryCompleted", new Class[] {
                        ((rmiSessionClass != null)
                            ? rmiSessionClass
                            : (rmiSessionClass = loadClass(
                                    "calrevik.rmiapi.RmiSession"))), Long.TYPE,
                    } ));

            queryRestoredMethod = (( (resultReceiverClass != null)
                ? resultReceiverClass
                : (resultReceiverClass = loadClass(
                        "calrevik.rmiapi.RmiResultReceiver")) ).getMethod(
                    "queryRestored", new Class[] {
                        ((rmiSessionClass != null)
                            ? rmiSessionClass
                            : (rmiSessionClass = loadClass(
                                    "calrevik.rmiapi.RmiSession"))),
                        ((queryControlClass != null)
                            ? queryControlClass
                            : (queryControlClass = loadClass(
                                    "calrevik.client.QueryControl"))),
                    } ));

            // The bracketed name is the binary name Class.forName accepts for an array class, here
            // Result[].
            resultsReceivedMethod = (( (resultReceiverClass != null)
                ? resultReceiverClass
                : (resultReceiverClass = loadClass(
                        "calrevik.rmiapi.RmiResultReceiver")) ).getMethod(
                    "resultsReceived", new Class[] {
                        ((rmiSessionClass != null)
                            ? rmiSessionClass
                            : (rmiSessionClass = loadClass(
                                    "calrevik.rmiapi.RmiSession"))), Long.TYPE,
                        ((stringClass != null)
                            ? stringClass
                            : (stringClass = loadClass("java.lang.String"))),
                        ((resultArrayClass != null)
                            ? resultArrayClass
                            : (resultArrayClass = loadClass(
                                    "[Lcalrevik.data.Result;"))),
                    } ));
        } catch (NoSuchMethodException e) {
            // Thrown as an Error from the static initializer, so initialization fails and any
            // later use of this class throws NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * The reference is kept by the superclass as the ref field used by every call below.
     */
    public RmiNotifier_Stub(RemoteRef ref) {
        super(ref);
    }

    public void eventReceived(RmiSession p0, long p1, CalrevikEvent p2)
        throws RemoteException {
        try {
            // The argument array must follow the parameter order of eventReceivedMethod; the long
            // is boxed because the array holds objects, and the long constant is the method hash
            // that invoke takes.
            ref.invoke(this, eventReceivedMethod,
                new Object[] { p0, new Long(p1), p2 },
                1408698462180702275L);
        } catch (RuntimeException e) {
            // Unchecked exceptions are rethrown first so the general catch below never wraps them.
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // The signature only allows RemoteException, so any other checked exception from
            // invoke is wrapped here instead.
            throw new UnexpectedException("undeclared checked exception",
                e);
        }
    }

    public void queryCompleted(RmiSession p0, long p1)
        throws RemoteException {
        try {
            ref.invoke(this, queryCompletedMethod,
                new Object[] { p0, new Long(p1) }, -1292073004312280071L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception",
                e);
        }
    }

    public void queryRestored(RmiSession p0, QueryControl p1)
        throws RemoteException {
        try {
            // The control is sent as an ordinary RMI argument, so RMI marshalling must be able to
            // handle it.
            ref.invoke(this, queryRestoredMethod, new Object[] { p0, p1 },
                -7472191181282499482L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception",
                e);
        }
    }

    public void resultsReceived(RmiSession p0, long p1, String p2,
        Result[] p3) throws RemoteException {
        try {
            // The whole batch travels as one array argument; the receiving side turns it into a
            // Vector before dispatching it.
            ref.invoke(this, resultsReceivedMethod,
                new Object[] { p0, new Long(p1), p2, p3 },
                6771850380487352371L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception",
                e);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, because the static block only
     * catches NoSuchMethodException.
     */
    static Class loadClass(String name) {
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
