package calrevik.services;

import java.util.Properties;

import calrevik.securityapi.Logger;

/**
 * Lifecycle: init before execute, shutdown when done. ServiceFactory calls setLogger before init,
 * so init failures can be logged.
 */
public interface Service {
    /**
     * Configure this service with specific properties.
     *
     * @param props         properties used by this service.
     * @throws ServiceException    if the initialization fails.
     */
    public void init(Properties props) throws ServiceException ;
    
    /**
     * Execute this service. The specified properties indicate the parameters
     * of execution.
     *
     * @param params        properties used when executing the service.
     * @return              the returned object is dependent on the invoked service
     * @throws ServiceException    if an exception occurs during the execution.
     */
    public Object execute(Properties params) throws ServiceException;
    
    /**
     * Called when the service is no longer used.
     */
    public void shutdown();
    
    /**
     * Sets the logger for this service. If this method isn't called, no logger
     * will be used in this service.
     *
     * @param logger        logger for this service.
     */
    public void setLogger(Logger logger);
}
