package calrevik.rmiapi;

import java.io.IOException;

/**
 * Failure of a call of the RMI API reported by the server (invalid session,
 * refused request, server side problem). It is not a
 * <code>RemoteException</code>: the RMI transport failures stay apart.
 */
public class RmiApiException extends IOException {
    public RmiApiException(String message) {
        super(message);
    }
}
