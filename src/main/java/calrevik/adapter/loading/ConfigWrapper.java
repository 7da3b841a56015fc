package calrevik.adapter.loading;

import calrevik.adapter.serverapi.WDKConfig;
import calrevik.adapter.serverapi.WDKLog;
import calrevik.util.PropsUtil;

/**
 * Gives the adapter loading classes access to the WDK configuration.
 */
public class ConfigWrapper {
  private static WDKConfig config;
  /** the allocator wrappers deliver their changed data entries to. */
  private static DeliveryHandler bundleManager;

  /**
   * sets the WDK configuration.
   *@param cfg the configuration
   *@param allowEnterpriseOptions kept for the callers; the licence is checked whenever the configuration says so
   */
  public static void init(WDKConfig cfg, boolean allowEnterpriseOptions) {
    config = cfg;
  }

  public static void setBundleManager(DeliveryHandler handler) {
    bundleManager = handler;
  }

  /** returns <code>true</code> if the system property calrevik.wrapper.trace is set. */
  public static boolean shouldTrace() {
    String trace = System.getProperty("calrevik.wrapper.trace");
    return trace != null && PropsUtil.isTrue(trace);
  }

  public static boolean shouldCheckLicense() {
    return config.shouldCheckLicense();
  }

  public static WDKLog getWDKLog() {
    return config.getWDKLog();
  }

  public static String getProperty(String key) {
    return config.getProperty(key);
  }
}
