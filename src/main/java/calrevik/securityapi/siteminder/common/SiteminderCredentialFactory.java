package calrevik.securityapi.siteminder.common;

import calrevik.data.DFCCredential;
import calrevik.securityapi.siteminder.common.impl.DFCSiteminderCredentialImpl;

/**
 * This class aims at centralizing the Siteminder Credential creation.
 * 
 */
public class SiteminderCredentialFactory {
	/**
	 * Creates a Siteminder credential. The password of the credential has to hold the
	 * Siteminder ticket with the prefix <b>dm_netegrity/</b>.
	 * @return A Siteminder credential.
	 */
	public static DFCCredential createCredential(){
		// Each call returns a new credential, and its password must later be set with the
		// dm_netegrity/ prefix.
		return new DFCSiteminderCredentialImpl();
	}
}
