/*
 * Serializable view of an authenticated login: key, user name, id and credential.
 */
package calrevik.securityapi;

import java.io.Serializable;

import calrevik.data.Credential;

public interface AccessHandle extends Serializable {
    String getAuthenticationKey();
    String getUserName();
    String getUserId();    
    Credential getCredential();    
}
