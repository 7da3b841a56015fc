package calrevik.securityapi;

import calrevik.data.Credential;

public interface UserCredentialStorage {
    /* this method return true if a given provider supports storage 
     * for user credentials, if not false
     */
    public boolean supportsUserCredentialStorage() throws CredentialStorageException;
    // saving user credential
    public void saveUserCredential(AccessHandle accessHandle) throws CredentialStorageException;
    // loading user credential
    public AccessHandle loadUserCredential() throws CredentialStorageException;
    // check if backend credential storage is supported
    public boolean supportBackendCredentialStorage(String backendId)  throws CredentialStorageException;
    /**
     * Separate from supportBackendCredentialStorage; each is asked per backend id.
     */
    public boolean supportsBackendCredentialManagement(String backendId) throws CredentialStorageException;
    /**
     * Backend credentials are stored and loaded by backend id.
     */
    public void saveBackendCredential(String backendId, Credential credential) throws CredentialStorageException;
    public Credential loadBackendCredential(String backendId) throws CredentialStorageException;
}
