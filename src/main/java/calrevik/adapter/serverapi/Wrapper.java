package calrevik.adapter.serverapi;

import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.definition.BackendConfig;

/**
 * This interface is implemented by every wrapper which
 * wants to have a long-running instance that executes several
 * requests. If it is not the case, the wrapper
 * may implement directly the Wrapper interface which requires
 * to implement a single static method.
 * <p>
 * This is for instance the case if some static
 * variables are used for storing some period-dependent states,
 * such as for instance a state of which it is not dependent.
 */

public interface Wrapper {

        /**
         * Initializes the wrapper with the specified backend configuration
         * @param config the wrapper configuration
         */
        public void init(BackendConfig config);
        
        /**
     * Executes an action, according to its type which can be known
     * through the action interface it implements.
     * @param action   the action
         * @throws MissingParameterException if some parameters are missing
         * @throws AdapterException if any error is thrown during the execution
     */
    public void execute(WrapperAction action)
                throws AdapterException;

    /**
     * Method called be the AdapterAllocator when a wrapper is being released
     * (ie put back on the list of unused wrappers). The wrapper
     * can pass itself into an inactive state if it needs to. In that case
     * it should start a separate thread which will make it active again.
     * It is garantied that all the consumers of the service are done
     * interacting/communicating with it (but actually using it).
     */
    public void cleanUp();

    /**
     * Method called by the WDK when it is shutdown
     * (ie its web application has been stopped)
     */
    public void shutdown();

    /**
     * Method called to aborts the currently executed search.
     */
    public void abortCurrentSearch();

    /**
     * Allocator.get looks wrappers up by name and reuses a loaded wrapper with the same name and
     * config. This value should match the name used there.
     */
    public String getName();
}
