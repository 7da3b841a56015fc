package calrevik.adapter.definition;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration of one adapter bundle file.
 */
public interface AdapterBundleConfig {
  /** suffix of the localized property files, in the bundle and beside it. */
  public static final String LOCALIZED_PROPS_SUFFIX = ".properties";

  public File getBundleFile();

  public String getBundleName();

  public String getProperty(String key);

  public Properties getProperties();

  public String getLocalizedProperty(String key, String lang);

  /** returns the content of a data entry of the bundle. */
  public InputStream getData(String entryName) throws AdapterConfigException;
}
