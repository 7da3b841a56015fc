package calrevik.securityapi.siteminder.common.impl;

import static calrevik.securityapi.siteminder.common.SiteminderCredentialData.SITEMINDER_CREDENTIAL_TYPE;

import calrevik.data.AbstractDFCCredential;
import calrevik.data.TicketCredential;

/**
 * It is in charge of retrieving the ticket from a Siteminder credential.
 * This implementation assumes that the password contains the ticket prefixed with dm_netegrity/
 * 
 */
public class DFCSiteminderCredentialImpl extends AbstractDFCCredential implements TicketCredential {

	private static final long serialVersionUID = 123L;

	/**
	 * Sets the user password. The password has to start with <b>dm_netegrity/</b> prefix.
	 * @throws IllegalArgumentException If the user password omits the <b>dm_netegrity/</b> prefix.
	 * @param password The ticket to pass in.
	 */
	@Override
	public void setPassword( String password )
	{
		// Rejecting the password here lets getTicket strip the prefix without searching for it.
		if( !password.startsWith( "dm_netegrity/" ) )
			throw new IllegalArgumentException( "Siteminder credential should start with 'dm_netegrity/' prefix" );

		super.setPassword( password );
	}

	public String getTicket() {
		final String password = getPassword();

		// This still runs because the password may never have been set, in which case it is null.
		if( password == null || !password.startsWith( "dm_netegrity/" ))
			throw new IllegalStateException( getClass().getName() + " has been instanciated with a non siteminder credential" );

		// The prefix puts the first '/' at index 12, so "dm_netegrity/abc" yields "abc".
		return password.substring( password.indexOf( "/" ) + 1 ); // we assume there is a '/' in the password
	}

	public String getUserId(){
		return getUser();
	}

	public String getType() {
		return SITEMINDER_CREDENTIAL_TYPE;
	}
}
