package calrevik.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.Vector;

public class ServerResourceManagerImpl extends ClassPathResourceManager {

  static final long serialVersionUID = 123L;
  /**
   * List of file names to load as server bundles.
   */
  public static final String[] SERVER_FILE_NAME_LIST = {"client", "ui", "data", "lang","util", "server", "tools", "wrapper", "admin"};


  /**
   * Constructor with localization properties file path address.
   * @param clientPath String
   * @throws ConfigException - any problem in the message loading
   */
  public ServerResourceManagerImpl(String clientPath) throws
      ConfigException {
    super();
    setClientPath(clientPath);
    initSupportedLocale();
    setBundleFiles(SERVER_FILE_NAME_LIST);
  }


  /**
   * Constructs an object without a properties file path.
   *
   */
  public ServerResourceManagerImpl() {
    super();
    setBundleFiles(SERVER_FILE_NAME_LIST);
  }


  @Override
  public void loadBundle( String locale) throws ConfigException {
    Vector listBundle_ = new Vector();
    Vector clientPropsBundle_ = new Vector();

    // Instantiate locale given in parameter
    Locale validLocale = new Locale(locale, "");
    PropertyResourceBundle bundle;
    // Files are loaded and installed in SERVER_FILE_NAME_LIST order, so when a key appears in
    // several files the earliest one wins in getMessage. Each load either returns a bundle,
    // possibly the English one, or throws.
    for (int i = 0; i < SERVER_FILE_NAME_LIST.length; i++) {
      bundle = loadPropsFromSystemBundle(SERVER_FILE_NAME_LIST[i], validLocale);
      listBundle_.addElement(bundle);
    }

    if (listBundle_.isEmpty()) {
      throw new ConfigException(
          "No SERVER property resource bundle loaded, so no localization available for the server ", "-");
    }
    // Bundles are installed before setLocale validates the locale. An unsupported locale therefore
    // throws with the new bundles already in place and the previous locale kept.
    setResourceBundle(listBundle_);

    // Once all the bundle are found set up the current locale
    setLocale(locale);

    // The HTTP client packages are loaded for the same locale. A missing one throws after the
    // server bundles and the locale are already set.
    for (int i = 0; i <
        HttpClientResourceManagerImpl.resourcePackages.length; i++) {
      bundle = loadPropsFromSystemBundle(HttpClientResourceManagerImpl.
          resourcePackages[i], validLocale);
      clientPropsBundle_.addElement(bundle);
    }

    if (clientPropsBundle_.isEmpty()) {
      throw new ConfigException(
          "No CLIENT property resource bundle loaded, so no localization available for the HTTP client ", "-");
    }
    Vector tmpBundle = clientPropsBundle_;

  }

   /**
    * This class declares no instance fields; ResourceManager's own writeObject handles its state.
    */
   private void writeObject(ObjectOutputStream out)
      throws IOException {
          // Nothing to write
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
  }
}
