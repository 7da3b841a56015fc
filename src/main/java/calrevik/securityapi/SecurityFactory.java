/*
 * Static factory that exposes AccessHandleImpl only as AccessHandle; the arguments go in the order
 * key, id, name, credential.
 */
package calrevik.securityapi;

import calrevik.data.Credential;
import calrevik.securityapi.impl.AccessHandleImpl;

public class SecurityFactory {
    public static final AccessHandle createAccessHandle(String authenticationKey, String userId, String userName, Credential credential) {
        return new AccessHandleImpl(authenticationKey, userId, userName, credential);
    }
}
