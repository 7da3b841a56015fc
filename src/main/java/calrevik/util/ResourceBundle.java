package calrevik.util;

import java.util.Locale;

/**
 * Provides various tools and utilities for helping the user to translate Calrevik
 * in lots of languages.
 *  
 */
public class ResourceBundle {

	/**
	 * The manager providing the localized resources.
	 * 
	 * @see loadBundle(String)
	 */
	private static ResourceManager manager;

  /**
   * The default locale to be used if locale can't be found
   */
  public static final String DEFAULT_LOCALE = "en";

  /**
   * The default locale as a Locale object
   */
  public static final Locale DEFAULT_LOCALE_OBJ = Locale.ENGLISH ;

	public static ResourceManager getResourceManager() {
		return manager;
	}
  
  public static void init(ResourceManager manager)
    throws ConfigException
  {
    // Replaces any earlier manager; passing null makes isInitialized false, so every accessor
    // falls back to its default.
    ResourceBundle.manager = manager;
    if( ResourceBundle.manager != null ) {
      // The manager is assigned before this call, so it stays installed even when
      // initSupportedLocale throws ConfigException.
      ResourceBundle.manager.initSupportedLocale();
    }
  }
  
  
  /**
   * Takes the supported locales directly instead of reading them through initSupportedLocale, so
   * no ConfigException can occur.
   */
  public static void init(ResourceManager manager, String extraLocale) {
    ResourceBundle.manager = manager;
    if( ResourceBundle.manager != null ) {
      ResourceBundle.manager.setSupportedLocale(extraLocale);
    }
  }
	/**
	 * Works only if a <code>ResourceManager</code> has already been created
	 */
	public static boolean isInitialized() {
		// The manager is static, so one init affects every caller of this class.
		return manager != null;
	}
  
	/**
	 * Returns the current <i>active</i> locale of this
	 * <code>ResourceBundle</code>.
	 * 
	 * @return The <i>active</i> locale, or the default locale if not
	 * initialized.
	 * 
	 * @see ResourceBundle#loadBundle(String)
	 */
	public static String getLocale() {
        if(!isInitialized()) {
            warnNotInitialized();
            return DEFAULT_LOCALE;
        }
		return manager.getLocale();
	}

  /**
	 * Returns the current <i>active</i> locale of this
	 * <code>ResourceBundle</code> as a Locale object
	 * 
	 * @return The <i>active</i> locale used to for dates and numbers conversion.
	 * 
	 * @see ResourceBundle#loadBundle(String)
	 */
  public static Locale getLocaleObject() {
    if( !isInitialized() ) {
      warnNotInitialized();
      return DEFAULT_LOCALE_OBJ;
    }
    return manager.getLocaleObject();
  }

	/**
	 * Loads the resource bundles for the given locale, falling back to the
	 * default locale when it is not supported.
	 * 
	 * @param foolocale
	 *            indicates which language to use.
	 *  
	 */
	public static void loadBundle(String foolocale) throws ConfigException {
	    if(!isInitialized()) {
	        warnNotInitialized();
	        // Without a manager nothing is loaded and no exception is raised; getLocale then keeps
	        // returning DEFAULT_LOCALE.
	        return;
	    }
		// The locale is resolved first, so the manager only ever receives a supported locale or
		// the default one.
		manager.loadBundle(resolveLocale(foolocale));
	}

	/**
	 * Retrieves and returns the text of a message <i>msg</i> from the
	 * appropriate <code>ResourceBundle</code> if it exists for the given
	 * language code.
	 * 
	 * @param msgCode
	 *            <code>String</code> which path name is the key to the
	 * message contained in the property file's.
	 * @return The message text provided by the resource manager, or an empty
	 * string if not initialized.
	 */
	public static String getMessage(String msgCode) {
	    if(!isInitialized()) {
	        printMsgNotInitAndLoad();
	        // Empty text, not the key, when uninitialized; callers such as PropsUtil check
	        // isInitialized first to supply their own fallback.
	        return "";
	    }
		return manager.getMessage(msgCode);
	}

	/**
	 * Retrieves and returns the text of a message <i>msg</i> from the
	 * appropriate resource bundle, with arguments.
	 * 
	 * @param msgCode
	 *            a String, the code for the localized message
	 * @param args
	 *            an array of items (Object) to be formatted and substituted for
	 *            the <i>{0},{1}</i> found.
	 * @return The message text provided by the resource manager, or an empty
	 * string if not initialized.
	 */
	public static String getCompoundMessage(String msgCode, Object[] args) {
	    if(!isInitialized()) {
	        printMsgNotInitAndLoad();
	        return "";
	    }
		return manager.getCompoundMessage(msgCode,args);
	}

	/**
	 * Gets the supported locales. Returned array should never
	 * be <code>null</code>.
	 * @return An array of Strings listing the supported locales, or only the
	 *         default locale if not initialized
	 */
	public static String[] getSupportedLocale() {
	    if(!isInitialized()) {
	        warnNotInitialized();
	        // A new array on each call, so a caller changing it affects no later result.
	        String[] degraded = { DEFAULT_LOCALE };
	        return degraded;
	    }
		return manager.getSupportedLocale();
	}

  /**
   * Gets the supported locales as Locale objects. Returned array should never
   * be <code>null</code>.
   * @return An array of the supported locales, or only the default locale if
   *         not initialized
   */
  public static Locale[] getSupportedLocaleObject() {
    if( !isInitialized() ) {
      warnNotInitialized();
      Locale[] degraded = { DEFAULT_LOCALE_OBJ };
      return degraded;
    }
    return manager.getSupportedLocaleObject();
  }

	/**
	 * 
	 * @return <code>true</code> if the resource manager needs translation,
	 * <code>false</code> if it doesn't or if not initialized
	 */
	public static boolean needsTranslation() {
		if(!isInitialized())
			return false;
		return manager.needsTranslation();
	}

  /**
	 * Takes an attribute codeword <code>code</code> and returns its
	 * corresponding translation in the current session language.
	 * 
	 * @param justified
	 *            whether the translated string is to be justified
	 * @param code
	 *            the attribute keyword
	 * @return The translated attribute.
	 *  
	 */
	public static String getAttributeTranslation(
		boolean justified,
		String code) {
		// Null is returned before the initialization check, so a null code never reaches the
		// manager.
		if (code == null)
			return code;
		if(!isInitialized()) {
		    printMsgNotInitAndLoad();
		    return code;
		}
		return manager.getAttributeTranslation(justified,code);
	}

	/**
	 * Takes a Language codeword <code>code</code> and returns its
	 * corresponding translation in the current session language.
	 * 
	 * @param justified
	 *            whether the translated string is to be justified
	 * @param code
	 *            the Language keyword
	 * @return The translated Language, or an empty string if not initialized
	 *  
	 */
	public static String getLanguageTranslation(boolean justified, String code) {
		if(!isInitialized()) {
		    printMsgNotInitAndLoad();
		    // Unlike the attribute, backend, domain and operator lookups, this returns an empty
		    // string rather than code when uninitialized.
		    return "";
		}
		return manager.getLanguageTranslation(justified,code);
	}
  
	/**
	 * Takes a backend codeword <code>code</code> and returns its
	 * corresponding translation in the current session language.
	 * 
	 * @param justified
	 *            whether the translated string is to be justified
	 * @param code
	 *            the backend keyword
	 * @return The translated backend, or the original code if not initialized
	 *  
	 */
	public static String getBackendTranslation(boolean justified, String code) {
		if(!isInitialized()) {
		    printMsgNotInitAndLoad();
		    return code;
		}
		return manager.getBackendTranslation(justified, code);
	}    

  /**
   * Takes a Domain codeword <code>code</code> and returns its
   * corresponding translation in the current session language.
   * 
   * @param justified
   *            whether the translated string is to be justified
   * @param code
   *            the Domain keyword
   * @return The translated Domain, or the original code if not initialized
   *  
   */
  public static String getDomainTranslation(boolean justified, String code) {
  	if(!isInitialized()) {
  	    printMsgNotInitAndLoad();
  	    return code;
  	}
    return manager.getDomainTranslation(justified, code);
  }
  /**
	 * Takes an operator codeword <code>code</code> and returns its
	 * corresponding translation in the current session language.
	 * 
	 * @param justified
	 *            whether the translated string is to be justified
	 * @param code
	 *            the Operator keyword
	 * @return The translated Operator, or <code>null</code> if the code is
	 * <code>null</code>
	 *  
	 */
	public static String getOperatorTranslation(
		boolean justified,
		String code) {
		if (code == null)
			return code;
		if(!isInitialized()) {
		    printMsgNotInitAndLoad();
		    return code;
		}
		return manager.getOperatorTranslation(justified,code);
	}

	/**
	 * Hook for reporting use before initialization; does nothing.
	 * 
	 */
	protected static void printMsgNotInitAndLoad() {
	    // Do nothing
	}
	/**
	 * Precondition: foolocale is not null. Only an exact, case-sensitive two-character match
	 * against the supported list is kept; anything else becomes DEFAULT_LOCALE. Example: with en
	 * and fr supported, "fr" stays, while "FR" or "fr_CA" gives "en".
	 */
	private static String resolveLocale(String foolocale) {
	    String locale = DEFAULT_LOCALE;
	    // only a supported two-letter locale is accepted
	    if (foolocale.length() == 2) {
	    	String[] supportedLocale = getSupportedLocale();
	    	for (int i = 0; i < supportedLocale.length; i++) {
	    		if (supportedLocale[i].equals(foolocale)) {
	    			locale = foolocale;
	    		}
	    	}
        if (!foolocale.equals(locale)) {
            // unsupported locale: the default locale is used
        }
	    }
	    return locale;
	}
    private static void warnNotInitialized() {
	}
}
