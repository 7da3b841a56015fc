package calrevik.server.user;

import calrevik.securityapi.AccessHandle;

/**
 * Result of an authentication action.
 * Is package-private.
 */

class LoginResult
{
    /**
	 * @return Provider which gave this login result.
	 */
	public int getProviderId()
	{
		return providerId;
	}
    private int providerId;
    
	/**
	 * Authorization handle issued by a provider.
	 * 
	 * @return Access handle for the client application.
	 */
	public AccessHandle getAccessHandle()
	{
		return accessHandle;
	}
    private AccessHandle accessHandle;
    
    /**
     * Constructs an authentication result based on a provider id and an access result issued by the authentication provider.
     * 
     * @param providerId provider that issued the accessHandle. Never null.
     * @param accessHandle Authorization handle issued by a provider. Never null.
     */
    private LoginResult( int providerId, AccessHandle accessHandle )
    {
        // Private, so instances are created only through the package-private constructor below.
        super();
        
        // Both values are stored as given and are not checked.
        this.providerId = providerId;
        this.accessHandle = accessHandle;
    }

	/**
	 * Constructs an authentication result based on a provider id and an access result issued by the authentication provider.
	 *
	 * @param providerId provider that issued the accessHandle. Never null.
	 * @param accessHandle Authorization handle issued by a provider. Never null.
	 * @param placeholder package-private placeholder to build private methods.
	 */
	LoginResult(int providerId, AccessHandle accessHandle, Placeholder placeholder)
	{
		// The Placeholder argument is not used; ProviderRegistry passes null.
		this( providerId, accessHandle );
	}
}
