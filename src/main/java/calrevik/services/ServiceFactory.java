package calrevik.services;

import java.util.Properties;

import calrevik.services.xelda.XeldaService;
import calrevik.securityapi.Logger;

/**
 * Factory creating new services.
 */
public class ServiceFactory {
    public static final boolean ENABLED = false;

    // service types
    /** Service type for the XELDA Service. */
    public static final int XELDA_SERVICE = 1;  // XeldaService.class
    /**
     * init has no case for this type, so asking for it returns null.
     */
    public static final int SECOND_SERVICE = 2;

    /**
     * Creates a new Service of the specified type and initializes itself with
     * the specified properties. Using the init method is equivalent to invoking
     * Service#init on the newly created instance. Returns <code>null</code>
     * for an unknown service type.
     *
     * @param serviceType   type of service, one of the constants of this class.
     * @param serviceProps  properties used for initialization.
     * @return              the newly created service.
     * @throws ServiceException    if an exception occurs in the service creation.
     */
    public static Service init(int serviceType, Properties serviceProps)
    throws ServiceException
    {
        // With a null logger, setLogger is never called on the new service.
        return init(serviceType, serviceProps, null);
    }

    /**
     * Creates a new Service of the specified type and initializes itself with
     * the specified properties. The given logger is assigned to this new service.
     * Using the init method is equivalent to invoking Service#init on the newly
     * created instance. Returns <code>null</code> for an unknown service type.
     *
     * @param serviceType   type of service, one of the constants of this class.
     * @param serviceProps  properties used for initialization.
     * @param logger        logger assigned to this new service.
     * @return              the newly created service.
     * @throws ServiceException    if an exception occurs in the service creation.
     */
    public static Service init(int serviceType, Properties serviceProps, Logger logger)
    throws ServiceException
    {
        switch (serviceType) {
            case XELDA_SERVICE: {
                XeldaService xs = new XeldaService();
                // The logger is set before init so a failed connection during init can be logged.
                if (logger != null)
                    xs.setLogger(logger);
                xs.init(serviceProps);
                return xs;
            }
        }

        // Unknown types return null rather than throwing; callers must check.
        return null;
    }
}
