package calrevik.data;

import java.awt.Point;
import java.net.URL;
import java.util.Properties;

/**
 * Contains config data about backend.
 */
public interface BackendInfo
{
	/**
	 * These labels are the special values getDuplicateKey may return instead of a list of
	 * attribute names.
	 */
	static final String DATE_MODIFICATION_KEY_LABEL    = "(date)";
	static final String VERSION_MODIFICATION_KEY_LABEL = "(version)";

	/** General modification key type */
	static final int CHANGE_MODIFICATION_KEY_TYPE = 0;

	/** Date modification key type */
	static final int DATE_MODIFICATION_KEY_TYPE = 1;

	/** Version modification key type */
	static final int VERSION_MODIFICATION_KEY_TYPE = 2;

	/** The initial supported account authentication mode */
	static final int DEFAULT_ACCOUNT_AUTH_MODE = 0;

	/** The user account authentication mode */
	static final int USER_ACCOUNT_AUTH_MODE = 1;

	/** Both default account and user account mode */
	static final int BOTH_ACCOUNT_AUTH_MODE = 2;

	/**
	 * Get the logical location of <code>this</code> backend.
	 * 
	 * @return A linear location, i.e. the logical centroid of <code>this</code> backend's location.
	 */
	Point getLocation();

	/**
	 * Returns true if this backend requires some kind of login data to authenticate the current user.
	 * 
	 * @see #getAuthenticationMode()
	 */
	boolean isLoginSupported();

	/**
	 * Returns the account authentication mode for this backend: one of
	 * {@link #DEFAULT_ACCOUNT_AUTH_MODE}, {@link #USER_ACCOUNT_AUTH_MODE}
	 * or {@link #BOTH_ACCOUNT_AUTH_MODE}.
	 * 
	 * @return The account authentication mode
	 * @see #isLoginSupported()
	 */
	int getAuthenticationMode();
	
	/**
	 * Check if this backend permits duplicates.
	 * <p>
	 * 
	 * @return If no duplicates exist, returns false.
	 */
	boolean isDuplicateSupported();
	
	/**
	 * Returns the constraint on the uniqueness of the duplicates
	 * for this backend.
	 * <p>
	 * 
	 * @return A string denoting the constraint in the uniqueness of the duplicates
	 * for this domain, such as {@link #DATE_MODIFICATION_KEY_LABEL},
	 * {@link #VERSION_MODIFICATION_KEY_LABEL} or a list of attribute names.
	 */
	String getDuplicateKey();
	
	/**
	 * Returns one of the following key types:
	 * <ol>
	 * <li>{@link #DATE_MODIFICATION_KEY_TYPE}</li>
	 * <li>{@link #VERSION_MODIFICATION_KEY_TYPE}</li>
	 * <li>{@link #CHANGE_MODIFICATION_KEY_TYPE}</li>
	 * </ol>
	 * <p>
	 * If the key type is {@link #CHANGE_MODIFICATION_KEY_TYPE}, the
	 * set of attributes whose modification mark persistent changes to
	 * an object is returned via a call to {@link #getModificationKeyAttributeNames()}.
	 * <p>
	 * 
	 * @return the type of the consistency checks to use for out-of-sync retrieval.
	 */
	int getModificationKeyType();
	
	/**
	 * Returns the set of attributes that identifies a specific version
	 * of an object within this backend's domain.
	 * <p>
	 * 
	 * @return A string array of attribute names.
	 * @see #getModificationKeyType()
	 */
	String[] getModificationKeyAttributeNames();
	
	/**
	 * Returns the home URL of the backend.
	 * 
	 * @return The home URL
	 */
	URL getHome();
	
	/**
	 * Returns the trusted list of the backend.
	 * <p>
	 * @return The trusted list.
	 */
	String getTrustedList();
	
	/**
	 * Returns the Translation language of the backend.
	 * @return The language.
	 */
	String getTranslationLanguage();
	
    /**
     * Returns the Image of the backend
     * @return The image.
     */		
    String getImage();
    
    /**
     * Returns the custom property given by key
     * 
     */
    String getCustomProperty(String key);
    
    /**
     * Returns all the custom properties
     * 
     */
    Properties getCustomProps();
}
