package calrevik.securityapi.siteminder.common;

/**
 * This class aims at centralizing the Siteminder Credential Data.
 * 
 */
public class SiteminderCredentialData {
	/**
	 * Compared with credential types in login and used as the prefix of account ids built for
	 * access handles.
	 */
	public static final String SITEMINDER_CREDENTIAL_TYPE = "siteminder";

}
