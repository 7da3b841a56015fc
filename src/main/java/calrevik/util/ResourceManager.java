package calrevik.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base for localized message lookup and name translation. Subclasses supply loadBundle and
 * initSupportedLocale. Messages come from the Properties held in listBundle_, and each kind of
 * name keeps a forward table and a reverse table.
 */
public abstract class ResourceManager implements Serializable {

  static final long serialVersionUID = 123L;

  /**
   * Main repository for all the localized string.
   */
  protected static final String REPOSITORY_I18N = "i18n/";

  protected static final String UNDER_SCORE = "_";

  protected static final String PROPERTIES_EXTENSION = ".properties";

  /** Initial size of the attribute hash tables. */
  protected static final int DEFAULT_ATTRIBUTE_CAPACITY = 50;

  /** Initial size of the domain hash tables. */
  protected static final int DEFAULT_DOMAIN_CAPACITY = 15;

  /** Initial size of the backend hash tables. */
  protected static final int DEFAULT_BACKEND_CAPACITY = 25;

  /** Initial size of the language hash tables. */
  protected static final int DEFAULT_LANGUAGE_CAPACITY = 15;

  /**
   * This property gives the extra languages supported by Calrevik.
   */
  public static final String SUPPORTED_LOCALES_PROPS = "calrevik.extraLocales";

  // The Vector of resource bundle
  protected Vector listBundle_;

  // The current locale
  private String currentLocale = "en";

  private Locale localeObject = ResourceBundle.DEFAULT_LOCALE_OBJ;

  //-- The 'translation' hash-tables
  private Map attributeTranslations = new Hashtable(DEFAULT_ATTRIBUTE_CAPACITY);
  private Map attributeReverseTranslations = new Hashtable(DEFAULT_ATTRIBUTE_CAPACITY);

  private Map domainTranslations = new Hashtable(DEFAULT_DOMAIN_CAPACITY);
  private Map domainReverseTranslations = new Hashtable(DEFAULT_DOMAIN_CAPACITY);

  private Map backendTranslations = new Hashtable(DEFAULT_BACKEND_CAPACITY);
  private Map backendReverseTranslations = new Hashtable(DEFAULT_BACKEND_CAPACITY);

  private Map languageReverseTranslations = new Hashtable(DEFAULT_LANGUAGE_CAPACITY);
  private Map languageTranslations = new Hashtable(DEFAULT_LANGUAGE_CAPACITY);

  /** Supported locales, set by {@link #setSupportedLocale(String)}.
   * Returned by {@link #getSupportedLocale()} and {@link #getSupportedLocaleObject()}.
   */
  private static Locale[] supportedLocaleObjects = null;
  /**
   * Both arrays are static, so every instance shares one supported-locale list. They are not part
   * of the serialized state, so after deserialization in a new JVM the getters return only the
   * single default entry until setSupportedLocale runs again.
   */
  private static String[] supportedLocales = null;


  /**
   * The key should not be empty, if the key is unknown then
   * a warning is raised in the console.
   * @param key String
   * @return String
   */
  public String getMessage(String key) {
    // Bundles are searched in list order and the first one holding the key wins, so the same key
    // in a later file is shadowed. An empty or unknown key, or no loaded bundles, gives "" after a
    // console warning. A null key throws NullPointerException at key.length().
    int found = 0;
    String message = "";
    if (key.length() == 0) {
      System.out.println("ResourceManager.getMessage(): The key should not be empty");
    }
    else if (isBundleEmpty()) {
      System.out.println(
          "No property available for the localization! Please first init the localization "
          );
    }
    // check if message exists within one of the bundle
    else {
      // isBundleEmpty has already ruled out an empty list, so getResourceBundle does not return
      // null here.
      Enumeration bundles = getResourceBundle();
      while (bundles.hasMoreElements() && found == 0) {
        Properties bundle = (Properties) bundles.nextElement();
        message = (String) bundle.get(key);
        if (message != null) {
          found = 1;
        }
      }
      if (found == 0) {
        System.out.println("ResourceManager: The key: " + key + ", is unknown in the properties files, please check them.");
        message = "";
      }
    }

    return message;
  }

  /**
   * getCompoundMessage() returns the compound message given the key.
   * An Array of Strings is given in parameter.
   * The parameter indexes by {n} are thus indexed from 0 to n-1 compared to the reference grammar.
   * If the message cannot be formatted, an empty string is returned.
   *
   * @param key String the key message comming from the properties file.
   * @param argument Object[] The additional arguments (String, Number, Date) to include in the
   *      message. The indexes for parameters are start from 0 (compared to the Grammar reference).
   * @return The final formated message.
   */
  public String getCompoundMessage(String key, Object[] argument) {
    String formatedMessage = "";

    // Returns "" when the key is unknown or formatting fails. Arguments are indexed from 0: "Saved
    // {0} of {1}" with {"3", "5"} gives "Saved 3 of 5".
    String message = getMessage(key);
    String errorMessage = "";
    if (message != "") {
      try {
        formatedMessage = MessageFormat.format(message, argument);
        if (formatedMessage.equals("")) {
          errorMessage = "Empty message";
          throw new IllegalArgumentException(errorMessage);
        }
        // MessageFormat writes a placeholder that has no matching argument back as literal text,
        // so "Saved {0} of {1}" with only {"3"} gives "Saved 3 of {1}". This check turns that case
        // into "". It also rejects any formatted text that legitimately contains "{".
        if (formatedMessage.lastIndexOf("{") != -1) {
          errorMessage = "Invalid argument added";
          throw new IllegalArgumentException(errorMessage);
        }
      } catch (IllegalArgumentException e) {
        System.out.println("ResourceManager.getCompoundMessage(): '" + key +
            "' invalid compound message because the arguments to include" +
            " are invalid. Checks your server or client properties files. " +
            "WARNING no message will be returned !");
        formatedMessage = "";
      }
    }
    return formatedMessage;
  }

  /** Get the current locale value */
  public String getLocale() {
    return currentLocale;
  }
  /** Get the current locale object */
  public Locale getLocaleObject() {
    return localeObject;
  }

  /**
   * Test if any translation table is set. Returns <i>false</i> by default.
   * Subclasses must override this method to return <i>true</i>
   * if at least a translation table is set.
   *
   * @return A boolean indicated whether a translation table is set or not.
   */
  public boolean needsTranslation() {
    return false;
  }

  /**
   * Get the stored translation for input operator.
   * By default, this method displays a warning message and returns the input string.
   *
   * @param direct true for direct translation, false for reverse translation.
   * @param operator  String containing the operator to translate.
   * @return translated operator.
   */
  public String getOperatorTranslation(boolean direct, String operator) {
    System.out.println("ResourceManager.getOperatorTranslation(boolean, String) is not available for this bundle");
    return operator;
  }

  /**
   * Set the stored translation for Constraint operators. By default, it does nothing and display a warning message.
   */
  public void setOperatorTranslationTable() {
    System.out.println("ResourceManager.setOperatorTranslation() is not available for this bundle");
  }

  /** Initialization of the resource bundle */
  public abstract void loadBundle(String locale) throws ConfigException;

  /** setAttributeTranslationTable
   *must contains the list of all the attribute name
   * @param propName Properties
   */

  public void setAttributeTranslationTable(Properties propName) {
    String valKey = "";
    // Both tables are replaced, not merged, so earlier entries and names cached by
    // getAttributeTranslation are dropped. The reverse table maps each value back to its key; when
    // two keys share a value, the one enumerated last wins.
    attributeReverseTranslations = new Hashtable(DEFAULT_ATTRIBUTE_CAPACITY);
    attributeTranslations = new Hashtable(DEFAULT_ATTRIBUTE_CAPACITY);
    Enumeration names = propName.propertyNames();
    while (names.hasMoreElements()) {
      String attrName = (String) names.nextElement();
      attributeTranslations.put(attrName, propName.getProperty(attrName));
      attributeReverseTranslations.put(propName.getProperty(attrName), attrName);
    }
  }

  /** Get the attribute name (in order to display it)
   * and provide also the attribute in order to check
   * on the server side
   *
   * @param direct boolean
   * @param originalName String the original attribute name as
   * it is deifned in the Calrevik dictionary
   * @return String the internationalized name
   */
  public String getAttributeTranslation(boolean direct, String originalName) {
    if (direct) {
      if (attributeTranslations.containsKey(originalName)) {
        return (String) attributeTranslations.get(originalName);
      }
      if (!(ResourceBundle.getLocale().equals("en"))) {
        if (GlobalConfig.isRunningOnClientSide()) {
          System.out.println(
              "ResourceManager.getAttributeTranslation() : Unable to translate the Attribute Name  '" +
              originalName + "' in the client locale. This Attribute is NOT TRANSLATED ... ");
        }
      }
      // Caching the identity mapping means the warning above prints at most once per unknown name.
      // Later calls hit containsKey and return silently until the table is reset.
      attributeTranslations.put(originalName, originalName);
      return originalName;
    }

    else {
      if (attributeReverseTranslations.containsKey(originalName)) {
        return (String) attributeReverseTranslations.get(originalName);
      }
      if (!(ResourceBundle.getLocale().equals("en"))) {
        if (GlobalConfig.isRunningOnClientSide()) {
          System.out.println(
              "ResourceManager.getAttributeTranslation() : Unable to translate the Attribute Name  '" +
              originalName + "' in the internal Calrevik language. This Attribute is NOT TRANSLATED ... ");
        }
      }

      // Same caching as the direct branch, applied to the reverse table.
      attributeReverseTranslations.put(originalName, originalName);
      return originalName;
    }
  }


  /** setDomainTranslationTable
   * must contains the list of all the domain name
   *
   * @param propName Properties
   */

  public void setDomainTranslationTable(Properties propName) {
    String valKey = "";
    // Same replace-not-merge and last-wins rule as setAttributeTranslationTable.
    domainReverseTranslations = new Hashtable(DEFAULT_DOMAIN_CAPACITY);
    domainTranslations = new Hashtable(DEFAULT_DOMAIN_CAPACITY);
    Enumeration enum1 = propName.propertyNames();
    while (enum1.hasMoreElements()) {
      String domName = (String) enum1.nextElement();
      domainTranslations.put(domName, propName.getProperty(domName));
      domainReverseTranslations.put(propName.getProperty(domName), domName);
    }
  }

  public String getDomainTranslation(boolean direct, String originalName) {
    // Both directions fall back to the backend tables, so a backend name passed in here is still
    // translated. Only when neither table knows the name is the identity mapping cached in the
    // domain table. The direct miss prints no warning.
    if (direct) {
      if (domainTranslations.containsKey(originalName))
        return (String) domainTranslations.get(originalName);
      else if (backendTranslations.containsKey(originalName))
        return (String) backendTranslations.get(originalName);
      else {
        domainTranslations.put(originalName, originalName);
        return originalName;
      }

    }
    else {
      if (domainReverseTranslations.containsKey(originalName)) {
        return (String) domainReverseTranslations.get(originalName);
      }
      else if (backendReverseTranslations.containsKey(originalName)) {
        return (String) backendReverseTranslations.get(originalName);
      }
      else {
        if (!(ResourceBundle.getLocale().equals("en"))) {
          if (GlobalConfig.isRunningOnClientSide()) {
            System.out.println(
                "ResourceManager.getDomainTranslation() : Unable to translate the Domain Name  '" +
                originalName + "' in the internal Calrevik language. This Domain is NOT TRANSLATED ... ");
          }
        }
        domainReverseTranslations.put(originalName, originalName);
        return originalName;
      }
    }
  }

  /**
   * Set the backend translation table.
   *
   * @param propName Properties
   */

  public void setBackendTranslationTable(Properties propName) {
    String valKey = "";
    // Same replace-not-merge and last-wins rule as setAttributeTranslationTable.
    // getDomainTranslation also reads these tables.
    backendReverseTranslations = new Hashtable(DEFAULT_BACKEND_CAPACITY);
    backendTranslations = new Hashtable(DEFAULT_BACKEND_CAPACITY);
    Enumeration enum1 = propName.propertyNames();
    while (enum1.hasMoreElements()) {
      String domName = (String) enum1.nextElement();
      backendTranslations.put(domName, propName.getProperty(domName));

      backendReverseTranslations.put(propName.getProperty(domName), domName);
    }
  }

  public String getBackendTranslation(boolean direct, String originalName) {
    if (direct) {
      if (backendTranslations.containsKey(originalName))
        return (String) backendTranslations.get(originalName);
      else {
        backendTranslations.put(originalName, originalName);
        return originalName;
      }

    }
    else {
      if (backendReverseTranslations.containsKey(originalName)) {
        return (String) backendReverseTranslations.get(originalName);
      }
      else {
        if (!(ResourceBundle.getLocale().equals("en"))) {
          if (GlobalConfig.isRunningOnClientSide()) {
            System.out.println(
                "ResourceManager.getBackendTranslation() : Unable to translate the Backend Name  '" +
                originalName + "' in the internal Calrevik language. This Backend is NOT TRANSLATED ... ");
          }
        }
        backendReverseTranslations.put(originalName, originalName);
        return originalName;
      }
    }
  }

  /**
   * Set the CLIR language translation table.
   *
   * @param propName Properties
   */

  public void setLanguageTranslationTable(Properties propName) {
    // Tables are reset before parsing, so a missing or empty calrevik.CLIR.languages leaves both
    // empty.
    languageReverseTranslations = new Hashtable(DEFAULT_LANGUAGE_CAPACITY);
    languageTranslations = new Hashtable(DEFAULT_LANGUAGE_CAPACITY);

    try {
      String s = propName.getProperty("calrevik.CLIR.languages");
      if (s == null || s.equals("")) {
        return;
      }

      // Tokens are not trimmed: "fr, de" yields " de". A code with no localized name maps to
      // itself in both directions. For example, fr,de with only
      // calrevik.CLIR.localization.fr=French gives fr->French and de->de.
      StringTokenizer st = new StringTokenizer(s, ",");
      while (st.hasMoreTokens()) {
        String token = (String) st.nextToken();
        String returnVal = propName.getProperty("calrevik.CLIR.localization." + token);

        if (returnVal == null || returnVal.equals("")) {
          languageReverseTranslations.put(token, token);
          languageTranslations.put(token, token);
        }
        else {
          languageReverseTranslations.put(returnVal, token);
          languageTranslations.put(token, returnVal);
        }
      }
    } catch (Exception e) {
      // Any exception, including one from a null propName, is only logged. Entries added before it
      // stay in the tables.
      System.out.println("ResourceManager.setCLIRLanguageTranslationTable() e=" + e);
    }
  }

  public String getLanguageTranslation(boolean direct, String originalName) {
    // Misses are cached as identity mappings in both directions, and no warning is printed.
    if (direct) {
      if (languageTranslations.containsKey(originalName)) {
        return (String) languageTranslations.get(originalName);
      }
      else {
        languageTranslations.put(originalName, originalName);
        return originalName;
      }

    }
    else {
      if (languageReverseTranslations.containsKey(originalName)) {
        return (String) languageReverseTranslations.get(originalName);
      }
      else {
        languageReverseTranslations.put(originalName, originalName);
        return originalName;
      }
    }
  }

  /**
   * Checks that the locale is supported.
   * @param input Locale the input locale to check
   * @exception ConfigException if the Locale is not supported.
   */
  protected void checkSupportedLocale(Locale input) throws ConfigException {
    //Check if the input locale is supported
    Locale[] locales = getSupportedLocaleObject();
    // Locale.equals compares language, country and variant, so a "fr_CA" input does not match a
    // supported "fr".
    for (int i = 0; i < locales.length; i++) {
      if (locales[i].equals(input)) {
        return;
      }
    }
    throw new ConfigException("Unsupported locale:" + input + " default locale is:" + ResourceBundle.DEFAULT_LOCALE_OBJ,
        "-");
  }


  /**
   * Checks that the locale is supported.
   * @param input String the input locale to check
   * @exception ConfigException if the locale is not supported.
   */
  protected void checkSupportedLocale(String input) throws ConfigException {
    //Check if the input locale is supported
    String[] locales = getSupportedLocale();
    // The comparison is exact and case-sensitive, while stored entries are lowercased, so "FR" is
    // rejected even when "fr" is supported.
    for (int i = 0; i < locales.length; i++) {
      if (locales[i].equals(input)) {
        return;
      }
    }
    throw new ConfigException("Unsupported locale:" + input + " default locale is:" + "en", "-");
  }


  /** Set the new local value after a check verification
   * @param newLocale String
   */
  protected void setLocale(String newLocale) throws ConfigException {
    // The check uses the string as given and throws before any field changes. Only after it passes
    // is the value lowercased and turned into a Locale with no country.
    checkSupportedLocale(newLocale);
    currentLocale = newLocale.toLowerCase();
    localeObject = new Locale(currentLocale, "");
  }

  /** Test if the Properties bundle is empty
   * @return boolean true is the bundle is empty
   */
  protected boolean isBundleEmpty() {
    return ((listBundle_ == null) || listBundle_.isEmpty());
  }

  protected void setResourceBundle(Vector inputBundle) {
    // The list is always replaced, even for empty input, so previous bundles are dropped.
    // PropertyResourceBundle elements are copied into Properties because getMessage casts every
    // entry to Properties. Other element types are skipped, and a null input throws
    // NullPointerException.
    listBundle_ = new Vector();
    if (inputBundle.isEmpty()) {
      System.out.println(
          "No resource bundle available for the localization. Please first init the resource bundle.");
    }
    else {
      Enumeration elements = inputBundle.elements();
      while (elements.hasMoreElements()) {
        Properties bundle = null;
        Object element = elements.nextElement();
        if (element instanceof PropertyResourceBundle) {
          bundle = convertToProps( (PropertyResourceBundle) element);
        }
        else if (element instanceof Properties) {
          bundle = (Properties) element;
        }
        else {
          continue;
        }
        // Input order is kept here, and it decides which bundle wins in getMessage.
        listBundle_.addElement(bundle);
      }
    }
  } // eof setResourceBundle


  /** getResourceBundle
   * @return Enumeration the loaded property bundles, or null if none is loaded
   */
  protected Enumeration getResourceBundle() {
    // Returns null rather than an empty enumeration; getMessage checks isBundleEmpty before
    // calling.
    if ((listBundle_ != null) && !(listBundle_.isEmpty()))
      return listBundle_.elements();
    else {
      System.out.println(
          "No bundle initialized (i.e. No LOCALIZATION available). Please, first load the property resource bundle for the localization !");
      return null;
    }
  }


  /**
   * Get the property bundle from the Local application.
   * In this case, it's delegated to the JVM ...
   * @param bundleName String the bundle name to load
   * @param locale Locale the locale to apply
   * @return PropertyResourceBundle
   */
  protected PropertyResourceBundle loadPropsFromSystemBundle(String
      bundleName, Locale locale) throws ConfigException {
    PropertyResourceBundle propBundle = null;
    try {
      // Only a MissingResourceException triggers the retry in English. A second failure becomes a
      // ConfigException naming the bundle.
      propBundle = (PropertyResourceBundle) java.util.ResourceBundle.getBundle(bundleName, locale);
    } catch (MissingResourceException e) {
      System.out.println("ResourceManager: unable to read localized messages from file:\n" +
          "[" + bundleName + "] for language [" + locale.toString() +
          "]. Switching to english instead.\n" +
          "Please contact your administrator to solve this problem.\n");
      try {
        propBundle = (PropertyResourceBundle) java.util.ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
      } catch (MissingResourceException e2) {
        throw new ConfigException("Unable to load any localized message file.\n" + "The following file cannot be loaded with the english locale ", bundleName);
      }
    }
    return propBundle;
  }


  /** loadPropsFromHttp
   * load a property list from HTTP server
   * Used by HTTP client
   * @param resource String the name of the resource
   * @param locale String the current locale to be apply
   * @param baseURL URL the base URL of the resource
   * @return Properties the loaded properties
   */
  protected Properties loadPropsFromHttp(String resource, String locale, URL baseURL) throws ConfigException {
    DataInputStream in = null;
    Properties myProp = null;
    String resourceFile = null;
    String lastResourceFile;
    String errorMsg = null;
    String errorFile = null;

    // The path is resolved relative to baseURL; resource "client" with locale "fr" gives
    // i18n/client_fr.properties. Under standard URL resolution, a base without a trailing slash
    // loses its last path segment.
    resourceFile = REPOSITORY_I18N.concat(resource + UNDER_SCORE + locale + PROPERTIES_EXTENSION);
    lastResourceFile = resourceFile;
    try {
      URL url = new URL(baseURL, resourceFile);
      in = new DataInputStream(new BufferedInputStream(url.openConnection().getInputStream()));
      myProp = new Properties();
      myProp.load(in);
      in.close();
    } catch (MalformedURLException | FileNotFoundException e) {
      // try with the default english language
      System.out.println("HttpClientResourceManagerImpl: Can't find properties file " + baseURL + lastResourceFile);
      // The English retry happens only for a missing file or a malformed URL with a non-English
      // locale. Other I/O errors skip the retry and go straight to the ConfigException below.
      if (!(locale.equals("en"))) {
        System.out.println("Try to find " + resource + "_en.properties (English language) instead.");
        System.out.println("Please contact your administrator to solve this problem.");
        lastResourceFile = REPOSITORY_I18N + resource + "_en.properties";
        try {
          URL url = new URL(baseURL, lastResourceFile);
          in = new DataInputStream(new BufferedInputStream(url.openConnection().getInputStream()));
          myProp = new Properties();
          myProp.load(in);
          in.close();
        } catch (MalformedURLException ee) {
          ee.printStackTrace();
          System.out.println("ClientResourceManagerImpl: Can't find properties file." + baseURL + lastResourceFile + "with the english locale (default file)." + "\nCaught Exception: " + ee);
          errorMsg = "Unable to load any localized message file.\n" +
              "The following file cannot be found with the english locale ";
          errorFile = baseURL + lastResourceFile;
        } catch (IOException ee) {
          ee.printStackTrace();
          System.out.println("ClientResourceManagerImpl: Can't load properties file. " + baseURL + lastResourceFile + "with the english locale (default file)." + "\nCaught Exception: " + ee);
          errorMsg = "Unable to load any localized message file.\n" +
              "The following file cannot be loaded with the english locale ";
          errorFile = baseURL + lastResourceFile;
        }
      } // end locale.equals("en")
      else if (e instanceof FileNotFoundException) {
        errorMsg = "Unable to load any localized message file.\n" +
            "The following file cannot be loaded ";
        errorFile = baseURL + lastResourceFile;
      }
    } catch (IOException e) {
      e.printStackTrace();
      System.out.println("ClientResourceManagerImpl: Can't load properties file. " + baseURL + lastResourceFile);
      errorMsg = "Unable to load any localized message file.\n" +
          "The following file cannot be loaded ";
      errorFile = baseURL + lastResourceFile;
    }
    // Errors are recorded inside the catch blocks and thrown once here, so the exception names the
    // last file tried.
    if (errorMsg != null) { // problem to load the resurce file
      throw new ConfigException(errorMsg, errorFile);
    }
    return myProp;
  }


  /**
   * getKeys also returns keys inherited from parent bundles, so fallback-locale entries are
   * flattened into the copy.
   */
  protected Properties convertToProps(PropertyResourceBundle propSource) {
    Properties propTarget = new Properties();
    Enumeration keys = propSource.getKeys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String value = propSource.getString(key);
      propTarget.put(key, value);
    }

    return propTarget;
  }


  /** Set the list of supported locales.
   * By default, English is added in the list.
   *
   * @param locales String
   */
  protected void setSupportedLocale(String locales) {
    // A null list leaves the stored locales untouched. Entries are trimmed and lowercased, repeats
    // are skipped and "en" is appended if absent: "fr, de" gives {"fr", "de", "en"}, and "" gives
    // {"en"}.
    if (locales != null) {
      String[] localesArray = null;
      StringTokenizer tokens = new StringTokenizer(locales, ",");
      localesArray = new String[tokens.countTokens()];
      int j = 0;
      while (tokens.hasMoreTokens()) {
        String country = (tokens.nextToken()).trim();
        localesArray[j] = country;
        j++;
      }
      storeSupportedLocales(localesArray);
    }
  }

  /**
   * Store the supported locale objects and strings.
   * English is added if missing.
   * @param localesArray String[]
   */
  private void storeSupportedLocales(String[] localesArray) {
    java.util.Vector listString_ = new java.util.Vector();
    Vector listLocales_ = new Vector();
    //  Add uniquely the Locale entries in the verctor
    for (int i = 0; i < localesArray.length; i++) {
      if (!listString_.contains(localesArray[i])) {
        listString_.addElement(localesArray[i].toLowerCase());
      }
    }
    if (!listString_.contains("en")) {
      listString_.addElement("en");
    }
    for (int i = 0; i < listString_.size(); i++) {
      listLocales_.addElement(new java.util.Locale( (String) listString_.
          elementAt(i), ""));
    }
    supportedLocales = new String[listString_.size()];
    supportedLocaleObjects = new java.util.Locale[listLocales_.size()];
    listString_.copyInto(supportedLocales);
    listLocales_.copyInto(supportedLocaleObjects);
  }

  /** getSupportedLocale
   * @return String[] the list of supported languages
   */
  public String[] getSupportedLocale() {
    if (supportedLocales == null) {
      return new String[] {
          "en"};
    }
    else {
      // Returns the shared static array itself, so a caller that changes it affects every
      // instance.
      return supportedLocales;
    }
  }

  /**
   * Return the list of <i>java.util.Locale</i> objects of the supported languages.
   * @return Locale[]
   */
  public Locale[] getSupportedLocaleObject() {
    if (supportedLocaleObjects == null) {
      return new Locale[] {
          ResourceBundle.DEFAULT_LOCALE_OBJ};
    }
    else {
      return supportedLocaleObjects;
    }
  }

  /**
   * Initializes the list of supported locales.
   * @throws ConfigException
   */
  protected abstract void initSupportedLocale() throws ConfigException;


   private void writeObject(ObjectOutputStream out)
      throws IOException {

    // Fields are written in a fixed order that readObject must mirror exactly, so a new field
    // means changing both methods. The static supported-locale arrays are not written.
    out.writeObject(listBundle_);

    out.writeUTF(currentLocale);

    out.writeObject(localeObject);

    out.writeObject(attributeTranslations);
    out.writeObject(attributeReverseTranslations);

    out.writeObject(domainTranslations);
    out.writeObject(domainReverseTranslations);

    out.writeObject(backendTranslations);
    out.writeObject(backendReverseTranslations);

    out.writeObject(languageReverseTranslations);
    out.writeObject(languageTranslations);
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    listBundle_ = (Vector)in.readObject();

    currentLocale = in.readUTF();

    localeObject = (Locale)in.readObject();

    attributeTranslations = (Map)in.readObject();
    attributeReverseTranslations = (Map)in.readObject();

    domainTranslations = (Map)in.readObject();
    domainReverseTranslations = (Map)in.readObject();

    backendTranslations = (Map)in.readObject();
    backendReverseTranslations = (Map)in.readObject();

    languageReverseTranslations = (Map)in.readObject();
    languageTranslations = (Map)in.readObject();
  }

}
