package calrevik.data;

import java.io.Serializable;

/**
 * Marker interface for authentication credentials. Username/password
 * credentials implement the {@link PasswordCredential} interface.
 */
public interface Credential extends Serializable
{

}
