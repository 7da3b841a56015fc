package calrevik.adapter.serverapi;

import calrevik.data.Query;

/**
 * This interface gives access to logging methods for wrappers.
 * In the generic WDK used in this directory, only the ordinary
 * WDKLog is used (System.err or IOException thrown).
 * In a Web Server compatible version of the WDK, wrappers will have
 * to call Wrapper.setLog(ServletContext.getLog()) which is
 * a Tomcat log instance, to send HTML formatted error messages
 * that will be shown to the end user
 */
public interface WDKLog {
    /**
     * These three report messages tied to no wrapper. The wrapper variants below also take the
     * query and wrapper name, so a message can be traced to its source.
     */
    public void errorMsg(String msg);
    public void traceMsg(String msg);
    public void stackTraceMsg(Throwable e);

    public void wrapperErrorMsg(Query q, String wrapperName, String msg);
    public void wrapperTraceMsg(Query q, String wrapperName, String msg);
    public void wrapperStackTraceMsg(
        Query q, String wrapperName, Throwable e);

    /**
     * Receives the loading traces switched on by Allocator.enableLoadTrace.
     */
    public void wrapperLoadMsg(String wrapperName, String msg);

    /** 
     * Special method handling the case where an Error is thrown by a wrapper
     * @throws UnableToLoadWrapperException in the server-side implementation
     * whereas it only logs the error in the client-side implementation
     */
    public void handleError(Error e);
}
