/*
 * Forwards the two RmiSession calls, checkValidity and getId, to the remote object through the
 * RemoteRef held by RemoteStub. The interface methods are resolved by reflection once, when the
 * class is initialized. Each call passes its Method to ref.invoke and rethrows RuntimeException,
 * RemoteException and RmiApiException unchanged. Any other checked exception is wrapped in
 * UnexpectedException.
 */
package calrevik.server.communication.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiSession;

/**
 * Proxy class used for internal plumbing.
 *
 */
public final class RmiSessionImpl_Stub
    extends RemoteStub
    implements RmiSession, Remote
{
    private static final long serialVersionUID = 2;

    /**
     * Static, so every stub instance shares these Method objects and no call has to look them up
     * again.
     */
    private static Method checkValidityMethod;
    private static Method getIdMethod;

    static java.lang.Class sessionClass;

    static
    {
        try
        {
            // The first lookup loads and caches sessionClass; the second lookup reuses it instead
            // of loading it again.
            checkValidityMethod = ((sessionClass != null) ? sessionClass : (sessionClass = (loadClass(("calrevik.rmiapi.RmiSession")))))
                .getMethod("checkValidity", new java.lang.Class[]{});
            getIdMethod = ((sessionClass != null) ? sessionClass : (sessionClass = (loadClass(("calrevik.rmiapi.RmiSession")))))
                .getMethod("getId", new java.lang.Class[]{});
        }
        catch (NoSuchMethodException ex)
        {
            // A missing method becomes an Error thrown during class initialization, which makes
            // the stub class unusable.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    // constructors
    public RmiSessionImpl_Stub(RemoteRef remoteRef)
    {
        super(remoteRef);
    }

    // methods from remote interfaces
    
    public void checkValidity() throws RemoteException, RmiApiException
    {
        try
        {
            // The argument array is null because checkValidity takes no parameters.
            ref.invoke(this, checkValidityMethod, null, 8080445026794455332L);
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (RemoteException ex)
        {
            throw ex;
        }
        catch (RmiApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    static java.lang.Class loadClass(java.lang.String className)
    {
        try
        {
            // ClassNotFoundException is turned into NoClassDefFoundError, an unchecked error,
            // because the static initializer cannot throw checked exceptions.
            return (java.lang.Class.forName(className));
        }
        catch (java.lang.ClassNotFoundException ex)
        {
            throw new java.lang.NoClassDefFoundError(
                ex.getMessage());
        }
    }

    public long getId() throws RemoteException, RmiApiException
    {
        try
        {
            Object result = ref.invoke(this, getIdMethod, null, -6040770469254561000L);
            // A null or non-Long result throws a RuntimeException here, and the first catch below
            // rethrows it as is.
            return ((Long) result).longValue();
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (RemoteException ex)
        {
            throw ex;
        }
        catch (RmiApiException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
}
