package calrevik.adapter.serverapi;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;

/**
 * This interface is used for allowing one instance of the WDK ("main") to
 * use and shutdown wrappers managed by another instance of the WDK
 * ("instance").
 */
public interface Allocator {

    /**
     * Returns the merged configuration for a specific wrapper or <c>null</c>
     * if this wrapper doesn't exist. The return value is generally used to get
     * its 'supportsLogin' property before binding to the wrapper (using get())
     * and is therefore thread-safe.
     * @param wrapperName      Name of the wrapper
     * @return a <code>BackendConfig</code> instance containing all the merged 
     *            parameters of the wrapper
     * @throws AdapterConfigException if it was not possible to access to the wrapper
     *   configuration
     */
    public BackendConfig getBackendConfig(String wrapperName)
        throws AdapterConfigException;
    
    /**
     * Takes the same wrapper name and throws the same AdapterConfigException as getBackendConfig.
     * Unlike it, this variant is declared as not filtered, so do not rely on it to hide wrappers
     * that getBackendConfig would not return.
     */
    public BackendConfig getNonFilteredBackendConfig(String wrapperName)
        throws AdapterConfigException;
    
    /**
     * Returns the meta-information of a backend.
     * Warning, this method does not apply the allowedBackends filter
     */
    public AdapterBundleConfig getBundleConfig(String bundleName)         
        throws AdapterConfigException;

    /**
     * Requests a wrapper by its name. If the wrapper needs
     * to be loaded, the default init string is used. If one wrapper with the
     * same name and config is already loaded, it is reused. If another
     * wrapper with the same name but a different config string is already
     * loaded, it is shutdown and a new one is loaded using the new config
     * string.
     *
     * @param wrapperName  Name of the wrapper
     * @return             the wrapper
     * @throws AdapterConfigException if it was not possible to get the wrapper
     * @throws NoSuchBackendException if no such wrapper is accessible
     */
    public Wrapper get(String wrapperName)
        throws AdapterConfigException;

    /**
     * Releases a wrapper previously requested through a call to
     * <code>get</code> (note: the wrapper may be actually shutdown and not simply
     * released if it throws <code>ServiceShutdownException</code>
     * at any moment on subsequent calls to its methods).
     * @param wrapper  the wrapper to be released
     */
    public void release(Wrapper wrapper);

    /**
     * Shuts down all loaded wrappers.
     * All subsequent calls to the getWrapper() method will throw
     * an exception.
     */
    public void shutdown();
    
    /**
     * @return the class loader which is used to load wrappers
     */
    public ClassLoader getWrapperLoader();
    
    /**
     * Enable or disable wrapper loading traces
     * this trace information is sent to WDKLog.wrapperLoadMsg method
     */
    public void enableLoadTrace(boolean enable);

    /**
     * Registers an AllocatorListener which will be notified when the
     * WDK is re-loaded (for instance if a new wrapper is installed) but not
     * only when a specific wrapper is re-loaded.
     */
    public void registerListener(AllocatorListener listener);

}
