package calrevik.adapter.serverapi;

/**
 * This interface is used for noticing an observer that the WDK of the
 * server has been reloaded (for instance if a new wrapper has been installed)
 * or that a local per-wrapper cache needs invalidation.
 */
public interface AllocatorListener {

    /**
     * Tells the observer that the WDK has been re-loaded and that
     * he may need to invalidate all its caches that were initialized
     * from it.
     * Note : this method may be called at ANY time, the observer is not
     * responsible to prevent the wrapper changing during the call to a method
     * of the Allocator for instance...
     */
    public void WDKReloaded();
}
