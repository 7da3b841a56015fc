package calrevik.securityapi;

import java.util.Properties;

import calrevik.data.Credential;

public interface AuthenticationProvider {
    // ******* To add a new provider go here and source ID as a const ******
    public static final int JDBC_PROVIDER = 1;
    /**
     * Id 2 is held back; new providers need a fresh value.
     */
    public static final int RESERVED_PROVIDER = 2;
    public static final int LDAP_PROVIDER = 3;
    // ******* End of providers ******
    
    
    
    public void init(String providerId, Properties props, Logger logger) throws AuthenticationException;
    // releases resources
    public void shutdown();

    /**
     * Returns one of the constants above; getUserStorage takes the same value.
     */
    public int getProviderId();

    /**
     * Callers must handle LoginFailedException separately from AuthenticationException.
     */
    public AccessHandle login(Credential credential) throws LoginFailedException, AuthenticationException;

    public boolean isAccountRegistered(String userName) throws AuthenticationException;
    
    // method supports operations (i.e. on somebody else behalf). There is no real login made, since we are using already authenticated credential captured in acces handle
    // it that credential cannot be used to support delegation (i.e.) for some providers it will be a password which is unknown for somebody else only other
    // providers will support delelegation
    public Credential getDelegatedCredential(String loginName, AccessHandle accessHandle);
}
