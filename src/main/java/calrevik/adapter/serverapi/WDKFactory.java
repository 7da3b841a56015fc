package calrevik.adapter.serverapi;

import java.io.File;

import calrevik.adapter.loading.AdapterAllocator;
import calrevik.adapter.loading.ConfigWrapper;
import calrevik.server.security.PermissionException;

/**
 * This is the WDK factory: it is used by the web application to get
 * its Allocator.
 */
public class WDKFactory {
    
    /**
     * Set by init and read by getAllocator. It stays null until init runs, so getAllocator would
     * throw a NullPointerException at config.getWrappersPath().
     */
    private static WDKConfig config;
    
    /**
     * Initializes the factory with the WDKConfig.
     * This method must be called before any other method, otherwise it
     * throws a NullPointerException.
     * 
     * @param cfg the config
     */
    public static void init(WDKConfig cfg, boolean allowEnterpriseOptions) 
        throws WDKException, PermissionException 
    {        
        // Stored before ConfigWrapper.init, so config is set even if that call throws.
        config=cfg;
        
        // init the ConfigWrapper
        ConfigWrapper.init(config, allowEnterpriseOptions);
    }
    
    /**
     * Creates a new Allocator. 
     * @param showFilters if true, filters defined by the filter configuration file
     *        are kept, otherwise they are discarded
     */
    public static Allocator getAllocator(boolean showFilters) 
        throws WDKException 
    {        
        File wrappersDir = new File(config.getWrappersPath());
        File customLibDir = new File(config.getCustomLibPath());
        
        File filters=null;
        if (showFilters) {
            filters = config.getFilterConfig();
        }

        
        AdapterAllocator alloc = new AdapterAllocator(wrappersDir, customLibDir, filters );
        // Every call builds a new AdapterAllocator and hands it to ConfigWrapper, so ConfigWrapper
        // gets the most recently created allocator.
        ConfigWrapper.setBundleManager(alloc);
        return alloc;
    }
    
}
