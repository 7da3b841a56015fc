/*
 * Answers WDKConfig and WDKLog requests by delegation. Properties come from JVM system properties,
 * paths come from ConfigRoot static fields, and the filter file comes from the ServerConfig. Log
 * calls go to TrimmerLog, and errors go to ErrorReporter. The object serves as its own log.
 */
package calrevik.util;

import java.io.File;
import java.util.Properties;

import calrevik.adapter.serverapi.WDKConfig;
import calrevik.adapter.serverapi.WDKLog;
import calrevik.data.Query;
import calrevik.server.ErrorReporter;
import calrevik.server.TrimmerLog;

class WdkEnvironment implements WDKConfig, WDKLog {

  final ServerConfig config;

  WdkEnvironment(ServerConfig config, WDKLog log) {
    super();
    this.config = config;
  }

  public boolean isTrue(String argName) {
    return PropsUtil.isTrue(argName);
  }

  public String getProperty(final String key) {
    return System.getProperty(key);
  }

  /**
   * Returns def when the system property key is not set.
   */
  public String getProperty(final String key, final String def) {
    return System.getProperty(key, def);
  }

  public Properties getProperties() {
    return System.getProperties();
  }

  public String getRoot() {
    return ConfigRoot.root;
  }

  public String getWrappersPath() {
    return ConfigRoot.wrappersPath;
  }

  public String getCustomLibPath() {
    // Converts the custom library directory to an absolute path string on each call.
    return ConfigRoot.customLibDir.getAbsolutePath();
  }

  public WDKLog getWDKLog() {
    // The same object acts as both configuration and log, so log calls land in the methods below.
    return this;
  }

  public File getFilterConfig() {
    return config.filtersFile;
  }

  public boolean shouldCheckLicense() {
    // Always reports that the license must be checked, whatever the configuration says.
    return true;
  }

  public void errorMsg(String msg) {
    TrimmerLog.errorMsg(msg);
  }

  public void traceMsg(String msg) {
    TrimmerLog.traceMsg(msg);
  }

  public void stackTraceMsg(Throwable t) {
    TrimmerLog.dumpException(t);
  }

  public void wrapperErrorMsg(Query query, String wrapperName, String msg) {
    TrimmerLog.wrapperErrorMsg(query, wrapperName, msg);
  }

  public void wrapperTraceMsg(Query query, String wrapperName, String msg) {
    TrimmerLog.wrapperTraceMsg(query, wrapperName, msg);
  }

  public void wrapperStackTraceMsg(Query query, String wrapperName, Throwable t) {
    TrimmerLog.wrapperStackTraceMsg(query, wrapperName, t);
  }

  public void wrapperLoadMsg(String wrapperLib, String wrapperName) {
    TrimmerLog.wrapperLoadMsg(wrapperLib, wrapperName);
  }

  public void handleError(Error error) {
    ErrorReporter.report(error);
  }
}
