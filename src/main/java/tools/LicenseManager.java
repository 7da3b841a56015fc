package tools;

import java.io.InputStream;

/**
 * Static facade that forwards every call to the server's license manager of the same name, so
 * exceptions from the server side reach callers unchanged.
 */
public class LicenseManager {

  public static final String RELEASE_OPTIONS_WDK = "WDK";
  
  public static final String EXPIRATION_DATE_RN = "expirationDate";

  /**
   * Delegates the start-up permission check to the server's license manager.
   */
  public static void checkStartUpPermission(InputStream certificateStream,
                                         String componentName) throws Exception {
     // Throws when start-up is not permitted for the component.
     calrevik.server.security.LicenseManager.checkStartUpPermission
             (certificateStream, componentName);
  }

  /**
   * Returns the component's information from the server's license manager.
   */
  public static String getInformation(String componentName) throws Exception {
     return calrevik.server.security.LicenseManager.getInformation(componentName);
  }

  /**
   * Delegates the resource permission check to the server's license manager.
   */
  public static void checkResourcePermission(String resourceName, 
                                             String componentName) throws Exception {
     calrevik.server.security.LicenseManager.checkResourcePermission
             (resourceName, componentName);
  }

}
