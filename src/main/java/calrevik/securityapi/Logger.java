/*
 * Minimal logging callback passed to authentication and storage providers at init.
 */
package calrevik.securityapi;

public interface Logger {
    void logError(String errorMsg);
    void logTrace(String msg);
    void logStackTrace(Throwable e);
}
