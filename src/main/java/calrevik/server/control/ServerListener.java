package calrevik.server.control;

/**
 * Server lifecycle callbacks. The FATAL_* codes go to onStartupError and the persistence codes go
 * to onPersistenceStatus. Both sets reuse the values 1 and 2, so a code only has meaning with its
 * own method.
 */
public interface ServerListener
{
    public static final int  FATAL_CONFIG_ERROR = 1;
    public static final int  FATAL_COMMUNICATION_ERROR = 2;
    public static final int  FATAL_QUERY_ERROR = 3;
    public static final int  FATAL_ACTION_ERROR = 4;
    /**
     * Same value as FATAL_ACTION_ERROR, so either name selects the same message.
     */
    public static final int  FATAL_ACTION_ERROR_CODE = 4;
    public static final int  FATAL_LICENSE_ERROR = 5;
    public static final int  FATAL_CACHE_ERROR = 6;
    public static final int  FATAL_CACHE_INTERNAL_ERROR = 7;
    public static final int  DISABLED_PERSISTENCE = 1;
    public static final int  CACHE_ENABLED = 2;
    
    /**
     *  This method is called with the host and port the server can be contacted on.
     */
    public void onConnect( String host, int port);

    /**
     *  This method is called to report the persistence status.
     */
    public void onPersistenceStatus( int status);
    
    /**
     *  This method is called to signal that the server failed to start.
     */
    public void onStartupError( int fatalError, Exception e);
    
    /**
     *  This method is called to signal that the server has started.
     */
    public void onStart();
    
    /**
     *  This method is called to signal that the server has stopped. It gives the chance to the listener
     *  to free its resources.
     */
    public void onShutdown();
}
