package calrevik.util;

/**
 *
 * A slightly modified version of java.lang.Exception (but extending it),
 * used by Config. It is specific to the packaged Calrevik application 
 * and handles a detailed message 
 * 
 */

public class ConfigException extends Exception {
	public String badProperty;

	public ConfigException(String propertyName) {
		// Uses the localized text only once ResourceBundle is initialized; otherwise it uses the
		// English fallback.
		super((ResourceBundle.isInitialized() ?
				ResourceBundle.getMessage("ConfigException.NoProperty") :
		  	 		"Can't find property") +
		  	 	" [" + propertyName + "]");
		badProperty = propertyName;
	}

    public ConfigException(String info, String propertyName) {
		// A null propertyName drops the brackets. No space is put before "[".
		super(info + ((propertyName != null) ? "[" + propertyName + "]" : "")); 
		badProperty = propertyName;
	}

    public ConfigException(String info, String propertyName, Throwable root) {
		super(info + ((propertyName != null) ? "[" + propertyName + "]" : ""), 
			root); 
		badProperty = propertyName;
	}
}
