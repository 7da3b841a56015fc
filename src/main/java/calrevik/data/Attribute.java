package calrevik.data;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The <code>Attribute</code> interface defines the required methods
 * for name-value pair elements. Attributes refer to
 * <i>persistent</i> properties of objects in a repository.
 * <p>
 * 
 */
public interface Attribute
{
    /**
     * Retrieve the name of this Attribute.
     *
     * @return Name of this Attribute.
     */
   String getName();
    
    /**
     * Retrieve the value of this Attribute.
     *
     * @return Value of this Attribute.
     */
   String getValue();
    
    /**
     * Indicate if this Attribute can be displayed &ndash; and possibly edited &ndash;
     * by the user.
     * A Hidden attribute is not intended to be displayed by the user (it may be internal,
     * or sensible information).
     *
     * @return If true, the flag indicates that the attribute should not be
     * displayed in an attribute panel, otherwise it it to be displayed just
     * like any other attribute.
     */
   boolean isHidden();
    
    /**
     * Write the name/value pair in the specified data stream. The
     * data is written in UTF format.
     * 
     * @exception IOException The specified data could not be serialized (error in the
     * underlying 'out' interface).
     */
   void writeObject(DataOutput out) throws IOException;
    
    /**
     * Is this attribute a reference to an <b>embedded</b> object ?
     * 
     *
     * @return True if this Attribute is a reference to an <b>embedded</b>
     * object.
     */
   boolean isObjectReference();

   /**
    * Retrieve an EmbeddedObject reference from this attribute.
    * 
    * @return An EmbeddedObject reference.
    * 
    * @throws DataException  The attribute is not an object reference
    * (see <code>isObjectReference</code>.
    */
   EmbeddedObjectReference getEmbeddedObjectReference() throws DataException;

    /**
     * Returns the URL notation of <code>this</code> attribute,
     * only if this attribute is an embedded object reference.
     * The <code>getEmbeddedObjectReference</code> method
     * is obviously called first and this method will will
     * fail with a <code>DataException</code> if the attribute 
     * does not refer to an embedded dobject.
     * <p>
     *
     * @return Canonical URL format of the embedded object references.
     *
     * @exception DataException Invalid <code>EmbeddedObjectReferenceImpl</code> or
     * retrieved attribute not an embedded object reference.
     */
   String packageEmbeddedRefInUrl() throws DataException;
}
