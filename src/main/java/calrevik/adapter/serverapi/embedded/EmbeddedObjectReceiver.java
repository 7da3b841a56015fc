package calrevik.adapter.serverapi.embedded;

import java.io.OutputStream;

import calrevik.adapter.definition.AdapterException;
import calrevik.data.Attribute;

/**
 * This class is used to receive streams on the server side.
 * To be usable on the client side, it must be serializable.
 *
 */
public interface EmbeddedObjectReceiver {
    
    /**
     * Gets an output stream to write the object to.
     * 
     * @return the outputstream where the object is written
     */
    public OutputStream getOutputStream(final String id, final int dataId, 
                                        final Attribute[] parms) 
        throws EmbeddedException;
    
    /**
     * Called by the action if the referred object can't be found.
     */
    public void retrievalError(AdapterException e);
}
