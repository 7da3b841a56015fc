package calrevik.adapter.definition;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration of one backend: its explicit <code>&lt;name&gt;.conf</code> file overriding the
 * configuration of its bundle.
 */
public interface BackendConfig {

  /** returns the explicit configuration file of the backend. */
  public File getBackendFile();

  /** returns <code>true</code> if the backend has its own configuration file. */
  public boolean isExplicitBackend();

  /** returns the bundle implementing the backend. */
  public AdapterBundleConfig getBundle();

  /** returns a property defined in the explicit configuration file only. */
  public String getBackendProperty(String name);

  /** returns the name of the backend. */
  public String getBackendName();

  /** returns the name of the bundle. */
  public String getName();

  /** returns the content of a data entry of the bundle. */
  public InputStream getData(String entryName) throws AdapterConfigException;

  /** returns the explicit value of a property, otherwise the bundle value. */
  public String getProperty(String key);

  public String getProperty(String key, String defaultVal);

  public String getLocalizedProperty(String key, String locale);

  /** returns the bundle properties combined with the explicit ones. */
  public Properties getProperties();
}
