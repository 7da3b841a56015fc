package calrevik.server.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.LoginFailedException;
import calrevik.server.TrimmerLog;
import calrevik.util.PropsUtil;

/**
 * Registry of user authentication providers.
 */
class ProviderRegistry {
    /** Providers, keyed by id. */
    private Map providersById = new HashMap(4);
	/** Names of builtin authentication providers */
	private static final Set BUILTIN_PROVIDER_NAMES = new HashSet(3);
	static {
		// Only these short names go to ProviderFactory. Any other entry is treated as a fully
		// qualified class name.
		BUILTIN_PROVIDER_NAMES.add("jdbc");
		BUILTIN_PROVIDER_NAMES.add("ldap");
	}
	/** Defines the server configuration property use to state what are the authentication providers to use. */
	public final static String PROVIDERS_PROPERTY = "calrevik.security.providers";
    
    /**
     * @param contextDir directory where the server is running. Needed to find and load the plugins. Never null.
     * @param properties configuration of the application. Never null.
     */
    public ProviderRegistry( String contextDir, Properties properties ) throws AccountException {
        loadProviders( properties, contextDir );
    }
    
    
    private void loadProviders( Properties properties, String contextDir ) throws AccountException
        {
		// Without the property, only the jdbc provider is loaded.
		String providerListPropertyValue = properties.getProperty(PROVIDERS_PROPERTY, "jdbc");
		List names = PropsUtil.parseList(providerListPropertyValue);
		// LDAP is enabled by a JVM system property, not by the properties argument, and is
		// appended at most once.
		addLdapIfEnabled(names);
		for( int i=0; i<names.size(); i++ ) {
			String providerName = (String)names.get(i);
	        AuthenticationProvider provider;
			// test short names.
			boolean builtin = BUILTIN_PROVIDER_NAMES.contains(providerName);
			if( builtin )
				provider = ProviderFactory.getProvider(providerName);
			else 
                {
				// builtin is always false on this branch, so the reserved-id check applies to
				// every class-named plugin.
				provider = instantiateProvider( providerName, builtin );
				}

            // A duplicate id aborts the whole load before the duplicate is initialized. Providers
            // loaded earlier remain initialized.
            if( providersById.containsKey( new Integer(provider.getProviderId()) ) )
			{
				String msg = "Authentication plugin class:"+providerName+" uses a providerId already used by another plugin.";
				throw new AccountException( msg );
			}
			// Initialize it
			try {
				provider.init(contextDir, properties, new TrimmerLog() );
			} catch( AuthenticationException ex ) {
				String msg = "Unable to initialize authentication provider plugin "+providerName;
				throw new AccountException(msg, ex);
			}
            // A provider is registered only after init succeeds.
            providersById.put( new Integer(provider.getProviderId()), provider );
        } // endfor
	}
    
	private AuthenticationProvider instantiateProvider( String className, boolean builtin ) throws AccountException
	{
        AuthenticationProvider res;
		try
			{
			// The class needs a public no-argument constructor.
			res = (AuthenticationProvider)Class.forName(className).newInstance();
			}
		catch( ClassNotFoundException ex )
			{
			throw new AccountException( "Unable to find authentication plugin class:"+className, ex );
			}
		catch( IllegalAccessException ex )
			{
			throw new AccountException( "Unable to load authentication plugin class:"+className, ex );
			}
		catch( InstantiationException ex )
			{
            throw new AccountException( "Unable to instanciate authentication plugin class:"+className, ex );
			}
		catch( ClassCastException ex ) {
			throw new AccountException( "Unable to instanciate authentication plugin class:"+className+", it doesn't implement interface "+ AuthenticationProvider.class.getName(), ex );
            }

		// Make sure we don't use reserved providerId (1, 2 and 3 are reserved for built-in providers)
		int providerId = res.getProviderId();
		// Ids 1, 2 and 3 are reserved for built-in providers. UserAccount treats 1 as internal and
		// 3 as LDAP.
		if( !builtin && (providerId == 1
			|| providerId == 3
			|| providerId == 2) )
			throw new AccountException( "The authentication plugin "+className+" uses a provider ID which is reserved for internal use : "+res.getProviderId() );
			
        return res;
        }

    
    
    /**
     * @return external provider with <code>providerId</code> or
     *         <code>null</code> if not found.
     */
    public AuthenticationProvider getProvider( int providerId ) {
        AuthenticationProvider p = (AuthenticationProvider)providersById.get( new Integer(providerId) );
        return p;
    }
    
    /**
     * Try logging in with a set of credential.
     * The first provider to accept the credential is chosen.
     * if a provider throw AuthenticationException, it is ignored.
     * 
     * @param credential credential to try to login with. Can be null..
     * @return null if login failed or LoginResult if login is accepted.
     */
    public LoginResult login( Credential credential ) {
        AccessHandle accessHandle = null;
        int providerId = 0;

        // HashMap order, not configuration order, decides which provider is tried first when
        // several would accept the same credential.
        Iterator iter= providersById.keySet().iterator();
        // Stops at the first non-null handle. A provider that returns null without throwing just
        // passes on to the next one.
        while( iter.hasNext() && accessHandle==null )
			{
            Integer _providerId = (Integer)iter.next();
            AuthenticationProvider provider;
            try {
                // Try to login with that provider.
                provider = getProvider(_providerId.intValue());
                accessHandle = provider.login( credential );
                // No exception => user is authenticated by this provider.
                providerId = _providerId.intValue();
                    
            } catch (LoginFailedException ex) {
                // ignore the exception - login not accepted.
            } catch (AuthenticationException ex) {
				TrimmerLog.errorMsg( "Internal or configuration error with plugin (providerId="+_providerId+"). This provider is ignored." );
				TrimmerLog.dumpException(ex);
				}
            }
         
        if( accessHandle == null )
            return null;
            
        // The Placeholder argument is unused, so null is passed.
        LoginResult res = new LoginResult( providerId, accessHandle, null );
        return res;
    }
    

    /**
	 * @return iterator over the authentication providers known by the calreVik server.
	 */
	public Iterator getProviders() {
		return providersById.values().iterator();
	}
	
	/**
	 * @return iterator over the built-in authentication providers.
	 */
	public Iterator getInternalProviders() {
		Iterator it = getProviders();
		List res = new ArrayList(2);
		while( it.hasNext() ) {
			AuthenticationProvider ap = (AuthenticationProvider)it.next();
			if( ap instanceof UserAuthentication )
				res.add( ap );
		}
		return res.iterator();
	}
	
	/**
	 * @return the configured internal provider plugin.
	 */
	public UserAuthentication getInternalProvider() {
		// Returns null if no provider 1 is registered. A provider 1 that is not a
		// UserAuthentication throws ClassCastException.
		UserAuthentication uap = (UserAuthentication)getProvider(1);
		return uap;
	}
	
	/**
	 * Stop authentication providers and release resources.
	 */
	public void shutdown() {
		Iterator iter = getProviders();;
		while( iter.hasNext() )	{
			AuthenticationProvider provider = (AuthenticationProvider)iter.next();
			provider.shutdown();
		}
		providersById.clear();
		// After shutdown the map is null, so any further call on this registry throws
		// NullPointerException.
		providersById = null;
	}

	/* Add LDAP provider if enabled by the user and not already in the list
	 * @param names list of providers (may be modified by this method)
	 */
	private void addLdapIfEnabled(List names) 
	{
		if( names.contains("ldap") )
			return;
		// Any value PropsUtil.isTrue rejects, including the default "No", leaves LDAP off.
		String ldapEnabled = System.getProperty("calrevik.directory.provider.ldap", "No").trim();
		boolean enable = PropsUtil.isTrue(ldapEnabled);
		if( enable )
			names.add( "ldap" );
	}
    

    /**
     * @returns true if we can modify the password for that provider. Return false for providers that are not internal ones.
     * @param providerId 
     */
    public boolean isPasswordEditable(int providerId ) {
        // get the provider, or account settings plugin.
        AuthenticationProvider provider = getProvider(providerId);
        // Unknown ids and providers that are not UserAuthentication yield false.
        if( provider != null && provider instanceof UserAuthentication )
        {
            boolean passwordRef = ((UserAuthentication)provider).isReadOnly();
            return passwordRef;
        } else { 
            // Plugin accounts: No generic way to change password.
            return false;
        }
    }
    
}
