/*
 * Credential storage plug-in, initialized with an id and logger, giving per-user storage keyed by
 * provider id and user name.
 */
package calrevik.securityapi;

public interface CredentialStorageProvider {
    public void init(String providerId, Logger logger) throws CredentialStorageException;
    public UserCredentialStorage getUserStorage(int authenticationProviderId, String userName) throws CredentialStorageException;
    // releases resources
    public void shutdown();
}
