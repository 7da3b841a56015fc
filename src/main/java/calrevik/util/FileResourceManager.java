/*
 * Loads message files from a folder on disk. The constructor turns the base folder into a file URL
 * and takes the supported locales from extraLocales. loadBundle then loads one property set per
 * name for a locale, installs them in the order of names, and only then records that locale.
 */
package calrevik.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Implements the <code>ResourceManager</code> for message files on disk:
 * loads <code>&lt;baseDir&gt;/i18n/&lt;name&gt;_&lt;locale&gt;.properties</code>
 * for each of the given names.
 *
 * @see ResourceManager
 */
public class FileResourceManager extends ResourceManager {
  static final long serialVersionUID = 123L;

  private URL baseUrl;
  private String[] names;
  private String extraLocales;

  public FileResourceManager(String baseDir, String[] names, String extraLocales) {
    super();
    this.names = names;
    this.extraLocales = extraLocales;
    try {
      // File.toURI ends the URL with a slash only when the folder exists, so a missing folder gets
      // its slash here and the URL still names a folder.
      String url = new File(baseDir).getAbsoluteFile().toURI().toString();
      this.baseUrl = new URL(url.endsWith("/") ? url : url + "/");
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(baseDir);
    }
    // Must come after extraLocales is assigned, as it reads that field.
    initSupportedLocale();
  }

  public void loadBundle(String locale) throws ConfigException {
    Vector resourceBundle = new Vector();
    for (int i = 0; i < names.length; i++) {
      resourceBundle.addElement(loadPropsFromHttp(names[i], locale, baseUrl));
    }
    setResourceBundle(resourceBundle);
    setLocale(locale);
  }

  protected void initSupportedLocale() {
    setSupportedLocale(extraLocales);
  }
}
