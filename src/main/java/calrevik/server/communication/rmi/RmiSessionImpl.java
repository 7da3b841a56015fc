package calrevik.server.communication.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import calrevik.rmiapi.ECIRmiSocketFactories;
import calrevik.rmiapi.InvalidRmiSessionException;
import calrevik.rmiapi.RmiApiException;
import calrevik.rmiapi.RmiConfigurationException;
import calrevik.rmiapi.RmiSession;
import calrevik.server.TrimmerLog;

/**
 * Server side rmi session bound to a surrogate.
 * Tracks the last access time and delegates validity checks to the surrogate.
 */
public class RmiSessionImpl extends UnicastRemoteObject implements RmiSession
{
    private RmiSurrogate surrogate=null;
    private long lastAccessTime;

    public RmiSessionImpl(RmiSurrogate surrogate) throws RemoteException,RmiConfigurationException
        {
        // Port 0 lets the RMI runtime choose the port. Both socket factories come from
        // ECIRmiSocketFactories, which may throw RmiConfigurationException.
        super(0,
              ECIRmiSocketFactories.access().getClientFactory(),
              ECIRmiSocketFactories.access().getServerFactory());
        lastAccessTime=System.currentTimeMillis();
        this.surrogate=surrogate;
        }

    /**
     * Checks for session validity/invalidity. Considers surrogate and internal data.
     */
    public synchronized void checkValidity() throws java.rmi.RemoteException,RmiApiException
        {
        // Touching first means even a refused call updates the access time.
        touch();
        if (surrogate!=null)
            surrogate.checkActive();
        else
            throw new InvalidRmiSessionException("Session was invalidated");
        }

    public long getId() throws java.rmi.RemoteException,RmiApiException
        {
        checkValidity();
        return surrogate.getSessionId();
        }

    protected void touch()
        {
        lastAccessTime=System.currentTimeMillis();
        }

    public long getLastAccessTime()
        {
        return lastAccessTime;
        }

    /**
     * A session a client sends back arrives as the dynamic stub of this object: it is equal to this session
     * (RmiApiImpl finds its surrogate by it).
     */
    public boolean equals(Object obj)
        {
        // A client-sent stub cannot equal this object directly, so this object's own stub is
        // compared instead. Once the object is unexported, toStub throws and no stub matches.
        if (obj instanceof java.lang.reflect.Proxy)
            {
            try
                {
                return toStub(this).equals(obj);
                }
            catch (NoSuchObjectException e)
                {
                return false;
                }
            }
        return super.equals(obj);
        }

    /**
     * Causes session invalidation (all further invoke calls will be refused)
     */
    public synchronized void invalidate()
        {
        // Only the first call unexports. Nulling surrogate makes every later checkValidity throw
        // InvalidRmiSessionException.
        if (surrogate!=null)
            {
            surrogate=null;
            try
                {
                // With force false, an object that still has calls in progress stays exported.
                unexportObject(this,false);
                }
            catch (NoSuchObjectException e)
                {
                TrimmerLog.dumpException(e);
                }
            }
        }
    }
