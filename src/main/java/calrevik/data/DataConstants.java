package calrevik.data;

import calrevik.util.ResourceBundle;

/**
 * Names shared by the data objects: standard attribute labels, default
 * names and the constraint operator labels.
 */
public class DataConstants {

	// Standard attribute labels
	public static final String SOURCE_ATTRIBUTE_LABEL = "source";
	public static final String SITE_ATTRIBUTE_LABEL = "site";
	public static final String URL_ATTRIBUTE_LABEL = "URL";
	public static final String DATE_ATTRIBUTE_LABEL = "date";
	public static final String SCORE_ATTRIBUTE_LABEL = "score";
	public static final String COLLECT_ATTRIBUTE_LABEL = "collection";
	public static final String ADDITIONAL_SOURCES_ATTRIBUTE_LABEL = "additionalSources";
	public static final String FULLTEXT_ATTR_NAME = "fulltext";

	// Prefixes of attributes which are not displayed
	public static final String HIDDEN_ATTRIBUTE_PREFIX = "_";
	public static final String TOKEN_ATTRIBUTE_PREFIX = "token_";

	// Attribute used for detecting duplicates when the backend names none
	public static final String DEFAULT_BACKEND_DUPLICATE_ATTTR = URL_ATTRIBUTE_LABEL;

	// Internal name of the root of the domain tree
	public static final String ROOT_DOMAIN_NAME = "root";

	// Constraint operator labels
	public static final String NONE_CONSTRAINT_LABEL = "NONE";
	public static final String CONTAINS_CONSTRAINT_LABEL = "CONTAINS";
	public static final String EQUALS_TO_CONSTRAINT_LABEL = "EQUALS";
	public static final String AFTER_CONSTRAINT_LABEL = "AFTER";
	public static final String BEFORE_CONSTRAINT_LABEL = "BEFORE";

	// Localized names, see initializeLocalizedConstants()
	public static String DEFAULT_QUERY_NAME = "Untitled";
	public static String DEFAULT_CUSTOM_DOMAIN_NAME = "Custom";

	/**
	 * Sets the user-visible default names from the current message bundle.
	 */
	public static void initializeLocalizedConstants() {
		DEFAULT_QUERY_NAME = localized("DataConstants.DefaultQueryName",
				DEFAULT_QUERY_NAME);
		DEFAULT_CUSTOM_DOMAIN_NAME = localized(
				"DataConstants.DefaultCustomDomainName",
				DEFAULT_CUSTOM_DOMAIN_NAME);
	}

	private static String localized(String key, String current) {
		if (!ResourceBundle.isInitialized())
			return current;
		String msg = ResourceBundle.getMessage(key);
		return (msg == null || msg.length() == 0) ? current : msg;
	}
}
