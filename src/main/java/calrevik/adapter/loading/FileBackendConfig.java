/*
 * Builds the settings of one backend from an optional .conf file, the bundle it names or implies,
 * and the localized property files that share its base name. The constructor runs a fixed
 * sequence: it reads the explicit properties, asks the Allocator for the bundle, loads the
 * localized files, and then rewrites query, result and home into the explicit properties. Lookups
 * check the explicit or localized values first and fall back to the bundle config. Debug output is
 * controlled by one static flag that every instance shares.
 */
package calrevik.adapter.loading;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import calrevik.adapter.definition.AdapterBundleConfig;
import calrevik.adapter.definition.AdapterConfigException;
import calrevik.adapter.definition.BackendConfig;
import calrevik.adapter.serverapi.Allocator;
import calrevik.data.DataConstants;

class FileBackendConfig implements BackendConfig {

  /**
   * Explicit values from the .conf file, plus the values that applyDefaults writes. They take
   * precedence over the bundle's values in getProperty and getProperties.
   */
  protected Properties properties = new Properties();
  /**
   * Maps a locale string to its Properties. If several files give the same locale, they are loaded
   * into the same Properties object, so later files add to or overwrite earlier keys.
   */
  protected Hashtable localizedProperties = new Hashtable();
  protected AdapterBundleConfig bundleConfig = null;
  protected String baseName = null;

  protected String backendName = null;
  protected File backendFile = null;

  /**
   * Static, so one setDebugEnabled call turns logging on or off for every backend loaded
   * afterwards.
   */
  private static boolean debugEnabled = false;

  /**
   * Load the associated bundle and the corresponding localized properties of a local
   * backend of the xml wrapper denoted by the given name.
   */
  public FileBackendConfig(String name, Allocator deliveryHandler, File bundleDir)
          throws AdapterConfigException {
    try {
      // The name may contain '/', in which case the .conf file lies in a subdirectory of
      // bundleDir.
      File backendConfigFile = new File(bundleDir, name + AdapterBundleLoader.CONF_SUFFIX);
      backendFile = new File(backendConfigFile.getCanonicalPath());
      backendName = name;
      // The base name is the part after the last '/'. For example "news/daily" gives "daily".
      baseName = getBaseName(backendName);
      //Load explicit properties if the backend (*.conf) file exists
      if (isExplicitBackend()) {
        logLoadStart(backendFile.getCanonicalPath(), true);
        FileInputStream backendConf = null;
        try {
          backendConf = new FileInputStream(backendFile);
          properties.load(backendConf);
        } finally {
          if (backendConf != null)
            backendConf.close();
        }
        //check if entryClass inhibates bundle property
        FileInputStream classConf = null;
        // This only warns. Both properties stay loaded as they are.
        if (properties.getProperty("bundle") != null
                && properties.getProperty("entryClass") != null) {
          System.out.println("\n=======================================================");
          System.out.println("= Warning: In the backend Config [" + backendName + "]");
          System.out.println("= The property entryClass overrides the property bundle");
          System.out.println("= Please remove-it");
          System.out.println("=======================================================\n");
        }
        try {
          // The file is opened a second time because properties.load has already read the first
          // stream to its end, and logLoadedFile needs a fresh stream to dump the contents.
          classConf = new FileInputStream(backendFile);
          logLoadedFile(
                  AdapterBundleLoader.CONF_SUFFIX,
                  backendFile.getCanonicalPath(),
                  classConf);
        } finally {
          if (classConf != null)
            classConf.close();
        }
      } else {
        logLoadStart(backendFile.getCanonicalPath(), false);
      }

      // With no '/' the base path is bundleDir itself. Otherwise it is the canonical subdirectory,
      // e.g. "news/daily" under /b gives /b/news.
      int pos = backendName.lastIndexOf('/');
      String basePath = null;

      if (pos == -1)
        basePath = bundleDir.getPath();
      else {
        File f = new File(bundleDir, backendName.substring(0, pos));
        basePath = f.getCanonicalPath();
      }

      File bundleFile = null;
      // An explicit "bundle" value is resolved against bundleDir, not basePath. Without it, the
      // bundle is the jar named after the base name in basePath, e.g. /b/news/daily.jar.
      if (properties.containsKey("bundle")) {
        String bundleName = (String) properties.get("bundle");
        File f = new File(bundleDir, bundleName);
        bundleConfig = deliveryHandler.getBundleConfig(f.getCanonicalPath());
      } else {
        bundleFile = new File(basePath, baseName + ".jar");
        bundleConfig =
                deliveryHandler.getBundleConfig(
                        bundleFile.getCanonicalPath());
      }
      // The order matters: bundleConfig must be set before applyDefaults and logBundleInfo,
      // because both read through getProperty, which falls back to the bundle.
      loadLocalizedProperties(basePath);

      applyDefaults();

      logBundleInfo();

    } catch (IOException ioe) {
      // Any IOException, whether from resolving a canonical path or from reading a file, is
      // wrapped so callers see only AdapterConfigException.
      throw new
              AdapterConfigException(
                      "Impossible to access backend or corresponding bundle:"
                              + name
                              + "caught:"
                              + ioe,
                      ioe);
    }
  }

  public File getBackendFile() {
    return backendFile;
  }

  public boolean isExplicitBackend() {
    return backendFile.exists();
  }

  /**
   * Return the bundle implementing the backend.
   */
  public AdapterBundleConfig getBundle() {
    return bundleConfig;
  }

  /**
   * Access to the properties defined explicitly for this backend.
   */
  public String getBackendProperty(String name) {
    return (String) properties.get(name);
  }

  /**
   * Return the implicit or explicit name of this backend.
   */
  public String getBackendName() {
    return backendName;
  }

  /**
   * This returns the bundle's name, which can differ from backendName when several backends share
   * one bundle.
   */
  public String getName() {
    return bundleConfig.getBundleName();
  }

  /**
   * Return an input stream to access the content of the specified resource.
   */
  public InputStream getData(String referenceOfResource) throws AdapterConfigException {
    return bundleConfig.getData(referenceOfResource);
  }

  /**
   * Look up a backend property definition. Explicit definition override implicit definitions.
   */
  public String getProperty(String key) {
    // An explicit value wins, including the query, result and home values that applyDefaults has
    // put here.
    String prop = (String) properties.get(key);
    if (prop != null)
      return prop;
    return bundleConfig.getProperty(key);
  }

  public String getProperty(String key, String defaultVal) {
    String prop = (String) getProperty(key);
    if (prop != null)
      return prop;
    return defaultVal;
  }

  /**
   * Look up the definition of a localized backend property. Explicit definition override 
   * implicit definitions.
   */
  public String getLocalizedProperty(String key, String locale) {
    // The locale key must match exactly. If the locale is absent or has no value for the key, the
    // lookup is delegated to the bundle.
    Properties localizedProps = (Properties) localizedProperties.get(locale);
    String val = null;
    if (localizedProps != null)
      val = (String) localizedProps.get(key);
    if (val == null)
      return bundleConfig.getLocalizedProperty(key, locale);
    else
      return val;
  }

  /**
   * Return the set of properties defined in the bundle combined with the
   * local (*.conf) definition.
   */
  public Properties getProperties() {
    // Two passes run: i == 0 copies the bundle's properties, and i == 1 copies the explicit ones.
    // Keys present in both therefore end up with the explicit value.
    Properties result = new Properties();
    String name = null;
    Properties props = null;
    Properties[] propsArr = new Properties[2];
    for (int i = 0; i < propsArr.length; i++) {
      props = (i == 0) ? bundleConfig.getProperties() : properties;
      for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
        name = (String) e.nextElement();
        result.setProperty(name, props.getProperty(name));
      }
    }
    return result;

  }

  protected static void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
  }

  protected static boolean isDebugEnabled() {
    return debugEnabled;
  }

  protected void logLoadStart(String backendLocation, boolean isExplicitBackend) {
    if (!isDebugEnabled())
      return;
    System.out.println("___________________________________________________________");
    if (isExplicitBackend) {
      System.out.println(
              "| Load the explicit backend <" + baseName + "> in:" + backendLocation + ".");
    } else {
      System.out.println("| Load the implicit backend <" + baseName + ">.");
    }
  }

  /**
   * The suffix only chooses the label. dumpProperties reads the stream to its end, and the caller
   * stays responsible for closing it.
   */
  protected void logLoadedFile(String suffix, String fileName, InputStream file) {
    if (!isDebugEnabled())
      return;
    try {
      if (suffix.equals(AdapterBundleLoader.CONF_SUFFIX)) {
        System.out.println("|  Load CONF      : " + fileName);
        dumpProperties(file);
      } else if (suffix.equals(AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX)) {
        System.out.println("|  Load PROPERTIES: " + fileName);
        dumpProperties(file);
      } else {
        System.out.println("|  Load UNKNOW    : " + fileName);
      }
    } catch (IOException io) {
      // A read failure during logging is only reported, so a debug dump can never abort loading.
      System.out.println("!!!  An error occurred when reading  :" + fileName + ".");
    }
  }

  protected void logBundleInfo() {
    if (!isDebugEnabled())
      return;
    System.out.println(
            "|  Bundle of this backend is   :" + bundleConfig.getBundleFile().getAbsolutePath());
    System.out.println("|  Mandatory property              :");
    System.out.println("|    __________________________________________________________");
    System.out.println("|    | <query>=<" + getProperty("query") + ">");
    System.out.println("|    | <result>=<" + getProperty("result") + ">");
    System.out.println("|    |___________________________________________________________");
    System.out.println("|___________________________________________________________");
  }

  /**
   * This reads the whole stream into a temporary Properties object and leaves the stream open.
   */
  public static void dumpProperties(InputStream is) throws IOException {
    System.out.println("|    ___________________________________________________________");

    Properties props = new Properties();
    props.load(is);
    for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      System.out.println("|    | <" + key + ">=<" + props.getProperty(key) + ">");
    }
    System.out.println("|    |___________________________________________________________");
  }

  /**
   * Requires both query and result to resolve to non-null values in the .conf file or the bundle.
   * Any adjustment is stored in the explicit properties, so later getProperty calls see the
   * changed values.
   */
  protected void applyDefaults() throws AdapterConfigException {
    String query = getProperty("query");

    // Hardcode the mandatory rule for a full text property
    if (query.indexOf(DataConstants.FULLTEXT_ATTR_NAME) == -1) {
      System.out.println(new StringBuilder()
              .append("Warning: ")
              .append(DataConstants.FULLTEXT_ATTR_NAME)
              .append(" attribute should be listed in property:")
              .append("query")
              .append(" for backend:")
              .append(backendName)
              .append(" and should be supported in the wrapping to the source language.")
              .append("It has been automatically added to the current session configuration")
              .toString());
      // An empty query becomes just the full-text attribute, which avoids a leading comma.
      // Otherwise the attribute is appended after a comma.
      if (query.equals("")) {
        properties.put(
                "query",
                query + DataConstants.FULLTEXT_ATTR_NAME);
      } else {
        properties.put("query", query + "," + DataConstants.FULLTEXT_ATTR_NAME);
      }
    }
    // This tests the query value as it was read, before the full-text attribute was appended, and
    // it only prints a warning.
    if (query.indexOf("href") != -1) {
      System.out.println(
              "\nWarning: 'href' should no longer be used in property:query"
                      + "\n         for backend:" + backendName + "."
                      + "\nPlease use the new name 'URL' or follow the new convention to append '-URL' "
                      + "\nto denote an hyper-text reference: e.g., URL, collection-URL, author-URL"
      );
    }

    String result = (String) getProperty("result");

    if (result.indexOf("href") != -1) {
      System.out.println(
              "\nWarning: 'href' should no longer be used in property:result"
                      + "\n         for backend:" + backendName + "."
                      + "\nPlease use the new name 'URL' or follow the new convention to append '-URL' "
                      + "\nto denote an hyper-text reference: e.g., URL, collection-URL, author-URL");
    }

    boolean hasSource = false;
    boolean hasUrl = false;
    boolean hasSite = false;

    // Tokens are trimmed, so "title, X" matches the label X. The checks are exact and
    // case-sensitive.
    for (StringTokenizer st = new StringTokenizer(result, ","); st.hasMoreTokens(); ) {
      String token = st.nextToken().trim();
      if (token.equals(DataConstants.SOURCE_ATTRIBUTE_LABEL)) {
        hasSource = true;
      } else {
        if (token.equals(DataConstants.URL_ATTRIBUTE_LABEL)) {
          hasUrl = true;
        } else if (token.equals(DataConstants.SITE_ATTRIBUTE_LABEL)) {
          hasSite = true;
        }
      }
    }

    // Example: a result of "title,URL" first gets the source label appended, then the site label,
    // because URL is present without site. The second append builds on the already extended
    // string, so the final put keeps both additions.
    if (!hasSource) {
      if (result.equals("")) {
        result += DataConstants.SOURCE_ATTRIBUTE_LABEL;
      } else {
        result += ',' + DataConstants.SOURCE_ATTRIBUTE_LABEL;
      }
      properties.put("result", result);
    }

    // A URL attribute requires the site attribute
    if (hasUrl && !hasSite) {
      if (result.equals("")) {
        result += DataConstants.SITE_ATTRIBUTE_LABEL;
      } else {
        result += ',' + DataConstants.SITE_ATTRIBUTE_LABEL;
      }
      properties.put("result", result);
    }

    // Generate the default value for the mandatory property home 

    String homeValue = null;
    // An explicit or bundle home is used after trimming. Otherwise home is derived from host,
    // protocol (default "http") and port.
    String home = getProperty("home");
    if (home == null || home.equals("")) {
      String host = getProperty("host");
      // A missing host leaves home as the empty string, which is still stored.
      if (host == null || host.equals("")) {
        System.out.println(
                "Warning: Unable to generate default value for the undefined home property in backend:"
                        + backendName);
        homeValue = "";
      } else {
        String protocol = getProperty("protocol", "http");
        homeValue = protocol + "://" + host.trim();
        String pstr = getProperty("port");
        if (pstr != null) {
          pstr = pstr.trim();
          if (pstr.length() > 0) {
            // http://host:80/  ===>  http://host/
            boolean httpdefault = protocol.equals("http") && pstr.equals(Integer.toString(80));
            // https://host:443/  ===>  https://host/
            boolean httpsdefault = protocol.equals("https") && pstr.equals(Integer.toString(443));
            if (!httpdefault && !httpsdefault) {
              homeValue += ":" + pstr;
            }
          }
        }
        homeValue += '/';
      }
    } else
      homeValue = home.trim();

    // homeValue is assigned on every path above, so home is always written, even when it is "".
    if (homeValue != null) // homeValue could be  ""
      properties.put("home", homeValue);
  }

  /**
   * Same rule as the constructor's directory split: "a/b/c" gives "c", and a name without '/' is
   * returned unchanged.
   */
  protected String getBaseName(String queryName) {
    int pos = queryName.lastIndexOf('/');
    if (pos == -1)
      return queryName;
    return queryName.substring(pos + 1);
  }

  /**
   * Scans basePath for files that start with the base name and end with the localized-properties
   * suffix.
   */
  protected void loadLocalizedProperties(String bundleInstallationLocation) {
    File bundleLocation = new File(bundleInstallationLocation);

    String[] files = bundleLocation.list();
    for (int i = 0; i < files.length; i++) {
      String file = files[i];
      String fileName = file;
      if (fileName.startsWith(baseName)
              &&
              fileName.endsWith(AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX)) {

        String locale = null;
        try {
          locale = AdapterBundleLoader.localeOf(fileName);
          // Because of the length check, the name must be exactly base name, underscore, locale
          // and suffix. For base name "daily" and locale "fr", a name like "dailyextra_fr" plus
          // suffix is rejected even though its prefix matches.
          if (fileName.length() ==
                  baseName.length() + 1 + locale.length() +
                          AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX.length()) { //added 1 due to underscore
            Properties localizedProps = (Properties) localizedProperties.get(locale);
            if (localizedProps == null) {
              localizedProps = new Properties();
              localizedProperties.put(locale, localizedProps);
            }
            FileInputStream locConfs = null;
            try {
              // The path is built with '/' joining basePath and the file name.
              locConfs = new FileInputStream(bundleInstallationLocation + '/' + fileName);
              localizedProps.load(locConfs);
            } finally {
              if (locConfs != null)
                locConfs.close();
            }

            // A second stream is needed for the debug dump, as with the .conf file in the
            // constructor.
            FileInputStream loadedLocConfs = null;
            try {
              loadedLocConfs = new FileInputStream(bundleInstallationLocation + '/' + fileName);
              logLoadedFile(AdapterBundleConfig.LOCALIZED_PROPS_SUFFIX,
                      bundleInstallationLocation + '/' + fileName,
                      loadedLocConfs);
            } finally {
              if (loadedLocConfs != null)
                loadedLocConfs.close();
            }
          }
        } catch (AdapterConfigException ace) {
          // The file name carries no locale: it is not a localized properties file, so it is skipped
        } catch (java.io.IOException logExcep) {
          // An IO error on one localized file is logged, and the loop moves on to the next file.
          ConfigWrapper.getWDKLog().stackTraceMsg(logExcep);
        }
      }
    }// end for each file in folder.                    

  }


}
