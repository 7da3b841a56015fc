package calrevik.adapter.tool;

import calrevik.adapter.definition.AdapterConfigException;
import calrevik.data.BackendInfoErrorHandler;

/**
 * An implementation of BackendInfoErrorHandler which stops the adapter
 * if it detects errors, for instance if for one or more of the backends,
 * loading the login property failed by throwing an IllegalArgumentException.
 * <p>
 * Such a situation indicates that the configured wrapper doesn't exist or
 * can't be loaded, in which case the Adapter should abort loading and
 * throw step by step until finally AdapterBundleConfig.Info.setAdapterConfig
 * throws an AdapterConfigException.
 * <p>
 * This augment the existing behaviour of the Allocator which throws 
 * an AdapterConfigException if one of the backends's bundle directory is
 * not found or if one script wrapper has an error in its definition file.
 * 
 *
 */
public class BackendInfoErrorHandlerImpl implements BackendInfoErrorHandler {
    private AdapterConfigException error=null;
    
    public void handle(String backendContents, String backendString, IllegalArgumentException cause) {
        // Only the first failure is kept and later calls are ignored, so the reported error names
        // the first backend that failed.
        if (error==null) {
            error=new AdapterConfigException(backendString+": impossible to load wrapper configuration property <"+"supportsLogin" + ">, caught "+cause, cause);
        }
    }

    /**
     * Call after all backends are processed. It throws the stored exception, the same instance on
     * every call, and does nothing if no failure was handled.
     */
    public void check() throws AdapterConfigException {
        if (error!=null) {
            throw error;
        }
    }
}
