package calrevik.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;

import calrevik.util.ResourceBundle;

/**
 * The <code>AttributeImpl</code> class accepts the required methods
 * for name-value pair elements. <code>AttributeImpl</code>s refer to
 * properties of objects in a repository.
 */
public final class AttributeImpl implements Attribute, Serializable
{
    /**
     * Serial UID
     */
    static final long serialVersionUID = 123L;

   /** Name of this attribute. */
   private String name;
    
   /** Value of this attribute. */
   private String value;
   
   /** 
    * Is this attribute an embedded object reference ?
    * If so, {@link #embeddedObjectReference} holds the reference.
    */
   private boolean objectReference = false;
   
   /** 
    * If this attribute is a reference
    * to an embedded object, this field stores that reference.
    */
   private EmbeddedObjectReference embeddedObjectReference = null;
	
   /**
    * Construct an attribute and assign the <code>name</code> and 
    * <code>value</code> parameters. 
    * 
    * @exception DataException The attribute could't not be created because of invalid name or value.
    */
   AttributeImpl( String name, String value) throws DataException
   {
      // A null or empty name is rejected, and so is a null value. An empty value is accepted.
      if( name == null || name.length() == 0)
      {
         throw new DataException("Attribute could not be created because of an invalid name");
      }
      else if( value == null)
      {
         throw new DataException("Attribute could not be created because of an invalid value");
      }
      else
      {
         // Only keep a reasonable amount of data here.
         this.name = DataUtility.enforceMaximalLength(name);
         this.value = DataUtility.enforceMaximalLength(value);
      }
   }

   /**
    * Construct an attribute and assign the <code>name</code> and 
    * <code>value</code> parameters. This <code>Attribute</code> should
    * be somehow related to an <code>EmbeddedObject</code>.
    * 
    * @exception DataException The object reference data is invalid or
    * the attribute could't not be created because of invalid name or value.
    */
   AttributeImpl
   ( String name, String value, EmbeddedObjectReference logicalReferenceData) 
   throws DataException
   {    
      this(name,value);
      // The flag is set whatever reference is passed, null included.
      this.objectReference = true;
      this.embeddedObjectReference = logicalReferenceData;
   }
   
   /**
    * Create an <code>AttributeImpl</code> from serialized data.
    * @param in Input stream
    * @exception DataException The attribute could not be constructed
    * from input stream. The data is corrupted or enough space could
    * not be allocated (out of memory).
    */
   AttributeImpl( DataInput in, int version) throws DataException
   {
      try
      {
         readFields(in, version);
      }
      catch( IOException e)
      {
         throw new DataException("Impossible to reconstruct serialized attribute. \nCaught:"+e);
      }
   }
   
   /**
    * @see calrevik.data.Attribute#getName
    */
   public final String getName()
   {
      return name;
   }
    
    /**
     * @see calrevik.data.Attribute#getValue
     */
   public final String getValue()
   {
      return value;
   }
    
    /** 
     * @see calrevik.data.Attribute#isHidden
     */
    public final boolean isHidden()
    {
        return( DataUtility.isHiddenAttribute(name) );
    }
    
    /**
     * @see calrevik.data.Attribute#isObjectReference
     */
    public boolean isObjectReference()
    {
         return objectReference;
    }
    
    /** 
     * @see calrevik.data.Attribute#getEmbeddedObjectReference
     */
    public EmbeddedObjectReference getEmbeddedObjectReference()
        throws DataException
    {
        if( !isObjectReference() )
        {
            throw new DataException("No object reference in this attribute");
        }
        return embeddedObjectReference;
    }

    /** 
     * @see calrevik.data.Attribute#packageEmbeddedRefInUrl
     */
    public String packageEmbeddedRefInUrl() 
        throws DataException
    {
        // Only EmbeddedObjectReferenceImpl is supported; any other implementation fails the cast.
        // A non-reference attribute throws DataException first.
        EmbeddedObjectReferenceImpl ref = (EmbeddedObjectReferenceImpl)
            getEmbeddedObjectReference();

        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(bytesStream);
        try
        {
            ref.writeObject(dataStream);
            dataStream.flush();
        }
        catch( IOException e)
        {
            throw new DataException("Unable to encode URL fragment."+
            " Internal error. Caught: "+e);
        }
        String referenceData = EmbeddedObjectReferenceImpl.urlEncodeBinaryData
        (bytesStream.toByteArray());
        // The result is the encoded reference bytes, a slash, then the URL-encoded value.
        return referenceData+"/"+URLEncoder.encode(getValue());
    }
    
   /**
    * See java.lang.Object#hashCode
    */
   public int hashCode()
   {  
      // Naive general purpose hash combining name and value.
      int code = 0; 
      // Only name and value are hashed, since equal attributes always share both. Example: name
      // "a" and value "b" give 31*(31*7+97)+98 = 9832.
      code = 7;
      code = 31*code + (null == getName()?0:getName().hashCode());
      code = 31*code + (null == getValue()?0:getValue().hashCode());
      return code;
   }
   
    
    /**
     * <p>Compare <code>this</code> <code>AttributeImpl</code> to the passed-in
     * <code>AttributeImpl</code> for equality.
     * The test of equality of value is <i>case sensitive<i/>.
     * The object references are compared when both attributes are
     * object references.
     * </p>
     */
     public boolean equals( Object o)
     {
       if( this == o)
        {
            return true;
        }
       
       if( o == null)
       {
           return false;
       }
       
       // Any Attribute implementation can be equal to this one; the comparison goes through its
       // getters.
       if( !(o instanceof Attribute))
       {
            return false;
       }
       
       Attribute other = (Attribute)o;
       if( !name.equals(other.getName()))
       {
          return false;
       }
       else if( !value.equals(other.getValue()))
       { 
          return false;
       }
       // Hint: XOR
       else if( this.objectReference ^ other.isObjectReference() )
       {
           return false;
       }
       else
       {
           // Compare both attributes' logical references:
           boolean result = true;
           if( this.objectReference )
           {
               try
               {
                   if( ! this.embeddedObjectReference.
                       equals(other.getEmbeddedObjectReference()) )
                   {
                       result = false;
                   }
               }
               catch( DataException e)
               {
                   result = false;
               }
           }
           return result;
       }
   }
   
   public void writeObject( DataOutput out) throws IOException
   {
      // Names are translated on write when ResourceBundle asks for it; readFields translates them
      // back, except hidden names.
      if( ResourceBundle.needsTranslation() )
      {
          out.writeUTF(ResourceBundle.getAttributeTranslation(false, this.name));
      }
      else
      {
          out.writeUTF(name);
      }
      out.writeUTF(value);
      // The reference flag is always written, so this layout reads back correctly only with
      // version 8 or higher.
      out.writeBoolean(this.objectReference);
      if( isObjectReference())
      {
          ((EmbeddedObjectReferenceImpl)this.embeddedObjectReference).
              writeObject(out);
      }
   }
   
   /**
    * Read attribute data from a data stream.
    */
   private void readFields( DataInput in, int version) 
   throws IOException, DataException
   {
      // Names are interned because many attributes repeat the same few names.
      name = in.readUTF().intern();
      if( name.length() == 0)
      {
         throw new DataException("Attribute could not be created because of an invalid name");
      }
      if (ResourceBundle.needsTranslation() && !this.isHidden())
      {
           name = ResourceBundle.getAttributeTranslation(true, name);
           if( name != null)
           {
               name = name.intern();
           }
       }
      value = in.readUTF(); 
      
      if( version >= 8)
      {
          // Version 8 (or higher): deserialize logical reference data.
          this.objectReference = in.readBoolean();
          if( this.objectReference )
          {
              this.embeddedObjectReference = new  EmbeddedObjectReferenceImpl(in, version);
          }
      }
   }
    /** Writes the contents of this attribute to a string. */
    public final String toString()
    {
        return (name+" = "+value);
    }
    
    /**
     * Write an AttributeImpl to an ObjectOutputStream.
     */
    private void writeObject( ObjectOutputStream out) throws IOException
    {
        writeObject((DataOutput)out);
    }
    
    /**
     * Read an AttributeImpl from an ObjectInputStream.
        */
    private void readObject( ObjectInputStream in) 
    throws IOException, ClassNotFoundException
    {
        try
        {
            // Version 16 matches the version AccountSettings writes, so the reference flag is
            // read.
            readFields(in,16);
        }
        catch(DataException e)
        {
            throw new IOException(e.toString());
        }
    }
}
