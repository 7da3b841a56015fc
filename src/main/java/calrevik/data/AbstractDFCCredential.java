package calrevik.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * AbstractDFCCredential implements a trivial DFC credential
 * holding the user, password, domain and application data.
 * 
 *
 */
public abstract class AbstractDFCCredential implements DFCCredential
{

  /**
   * Fixed serial version; the stream layout below also carries its own version int.
   */
  private static final long serialVersionUID = 123L;
  
  //
  // Instance attributes
  //
  
  private String user;
  private String password;
  private String domain;
  private String userArg1;
  private String applicationId;
  private String applicationToken;
  
  public AbstractDFCCredential()
  {
    this.user = null;
    this.password = null;
    this.domain = null;
    this.userArg1= null;
    this.applicationId= null;
    this.applicationToken= null;
  }

  public String getUser()
  {
    return this.user;
  }

  public String getPassword()
  {
    return this.password;
  }

  public String getDomain()
  {
    return this.domain;
  }

  public String getUserArg1()
  {
    return this.userArg1;
  }

  public String getApplicationId()
  {
    return this.applicationId;
  }

  public void setUser(String user)
  {
    this.user= user;
  }

  public void setPassword(String password)
  {
    this.password= password;
  }

  public void setDomain(String domain)
  {
    this.domain= domain;
  }

  public void setUserArg1(String userArg1)
  {
    this.userArg1= userArg1;
  }

  public void setApplicationId(String applicationId)
  {
    this.applicationId= applicationId;
  }

  public void setApplicationToken(String token)
  {
    this.applicationToken= token;
  }

  public String getApplicationToken()
  {
    return this.applicationToken;
  }
  
  /**
   * @see java.lang.Object#toString().
   */
  public String toString()
  {
    // Prints the DFCCredential interface name rather than the concrete class, and leaves out
    // password and token.
    return "[" + DFCCredential.class.getName() + " name=" + getUser() + "]";
  }
  
  /**
   * @see java.lang.Object#equals(java.lang.Object).
   */
  public boolean equals(Object other)
  {
    if (this == other) return true;
    // The getClass comparison means instances of different subclasses are never equal, even with
    // identical fields.
    if (other == null || getClass() != other.getClass()) return false;
    AbstractDFCCredential o= (AbstractDFCCredential)other;
    if (this.applicationId != null ?
        !this.applicationId.equals(o.applicationId) : 
        o.applicationId != null) return false;
    if (this.applicationToken != null ?
        !this.applicationToken.equals(o.applicationToken) : 
        o.applicationToken != null) return false;
    if (this.domain != null ? !this.domain.equals(o.domain) : 
      o.domain != null) return false;
    if (this.user != null ? !this.user.equals(o.user) : o.user != null) 
      return false;
    if (this.password != null ? !this.password.equals(o.password) : 
        o.password != null) return false;
    if (this.userArg1 != null ? !this.userArg1.equals(o.userArg1) : 
        o.userArg1 != null) return false;
    return true;
  }
  
  /**
   * @see java.lang.Object#hashCode().
   */
  public int hashCode()
  {
    int result;
    // Null fields count as 0 and each step multiplies by 29. With only user set to "a" (hash 97)
    // the result is 97 * 29^4 = 68606257.
    result= this.password != null ? this.password.hashCode() : 0;
    result= 29 * result + (this.user != null ?  this.user.hashCode() : 0);
    result= 29 * result + (this.domain != null ? this.domain.hashCode() : 0);
    result= 29 * result + (this.userArg1 != null ? this.userArg1.hashCode() : 0);
    result= 29 * result + (this.applicationId != null ? this.applicationId.hashCode() : 0);
    result= 29 * result + (this.applicationToken != null ? this.applicationToken.hashCode() : 0);
    return result; 
  }
  
  /**
   * Write the object state to the specified stream.
   * @param out   The stream.
   * @exception IOException Thrown if the object could not be serialized.
   */
  private void writeObject(java.io.ObjectOutputStream out)
    throws IOException
  {
    // Layout: version int 16, then six optional strings in this order. readObject reads them in
    // the same order, so a new field must be appended to both.
    out.writeInt(16);
    writeString(out, getUser());
    writeString(out, getPassword());
    writeString(out, getDomain());
    writeString(out, getUserArg1());
    writeString(out, getApplicationId());
    writeString(out, getApplicationToken());
  }
  
  /**
   * Read the object state from the specified stream and initialize the object.
   * @param in  The stream.
   * @exception IOException Thrown if the object could not be deserialized.
   */
  private void readObject(java.io.ObjectInputStream in)
    throws IOException
  {
    // Read the object version
    in.readInt();
    
    // The version int was read and ignored, so every stream is taken to use the six-string layout.
    setUser(readString(in));
    setPassword(readString(in));
    setDomain(readString(in));
    setUserArg1(readString(in));
    setApplicationId(readString(in));
    setApplicationToken(readString(in));
  }
  
  /**
   * Write an optional string to the specified stream.
   * @param out   The output stream.
   * @param value The string.
   * @exception IOException Thrown if the object could not be serialized.
   */
  private void writeString(ObjectOutputStream out, String value)
    throws IOException
  {
    // Each string is prefixed by a flag byte: 0 for null, or 1 followed by writeUTF data. writeUTF
    // throws UTFDataFormatException above 65535 encoded bytes.
    if (value == null)
    {
      out.writeByte(0);
    }
    else
    {
      out.writeByte(1);
      out.writeUTF(value);
    }
  }
  
  /**
   * Read an optional string from the specified stream.
   * @param in  The input stream.
   * @return  The string.
   * @exception IOException Thrown if the string could not be read.
   */
  private String readString(ObjectInputStream in) throws IOException
  {
    // Any nonzero flag byte is taken as a present string.
    if (in.readByte() == 0)
    {
      return null;
    }
    else
    {
      return in.readUTF();
    }
  }

}
