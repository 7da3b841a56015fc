package calrevik.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The ticket data bean.
 * 
 *
 */
class TicketCredentialImpl implements TicketCredential
{ 
  /**
   * The class version.
   */
  static final long serialVersionUID = 0L + 123L;
  
  private String type;
  private String ticket;
  private String userId;
  
  /**
   * Create new ticket data bean.
   * @param type      The ticket type.
   * @param userId    The user identity.
   * @param ticket    The ticket.
   * @exception IllegalArgumentException
   *            If any of the type, userId or ticket reference(s) is
   *            <code>null</code>. 
   */
  public TicketCredentialImpl(String type, String userId, String ticket)
  {
    // These checks guarantee that equals, hashCode and writeUTF never see a null field.
    if (type == null) throw
      new IllegalArgumentException("'type' parameter must not be null");
    if (userId == null) throw
      new IllegalArgumentException("'userId' parameter must not be null");
    if (ticket == null) throw
      new IllegalArgumentException("'ticket' parameter must not be null");
    this.type = type;
    this.ticket = ticket;
    this.userId = userId;    
  }

  /**
   * @see TicketCredential#getTicket()
   */
  public String getTicket()
  {
    return this.ticket;
  }

  /**
   * @see TicketCredential#getUserId()
   */
  public String getUserId()
  {
    return this.userId;
  }

  /**
   * @see TicketCredential#getType()
   */
  public String getType()
  {
    return this.type;
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // The ticket is left out of the text.
    buffer.append("[TicketCredential type=").append(this.type);
    buffer.append(" userId=").append(this.userId);
    buffer.append("]");
    return buffer.toString();
  }
  
  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object other)
  {
    if (this == other) return true;
    // instanceof lets subclasses compare equal.
    if (!(other instanceof TicketCredentialImpl)) return false;
    TicketCredentialImpl that = (TicketCredentialImpl)other;
    if (!this.ticket.equals(that.ticket)) return false;
    if (!this.type.equals(that.type)) return false;
    if (!this.userId.equals(that.userId)) return false;
    return true;
  }
  
  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    int hash = this.type.hashCode();
    hash = 29 * hash + this.ticket.hashCode();
    hash = 29 * hash + this.userId.hashCode();
    return hash;
  }

  /**
   * Write the object state to the specified stream.
   * @param out The stream.
   * @exception IOException Thrown if the object could not be serialized.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    // Layout: version int 16, then type, userId, ticket, and readObject reads in the same order.
    // writeUTF fails above 65535 encoded bytes.
    out.writeInt(16);
    out.writeUTF(this.type);
    out.writeUTF(this.userId);
    out.writeUTF(this.ticket);
  }
  
  /**
   * Read the object state from the specified stream and initialize the object.
   * @param in  The stream.
   * @exception IOException Thrown if the object could not be deserialized.
   */
  private void readObject(ObjectInputStream in)
    throws IOException
  {
    // Read the class version
    in.readInt();
    
    // The version was ignored. readUTF never returns null, so the non-null invariant holds after
    // deserialization.
    this.type = in.readUTF();
    this.userId = in.readUTF();
    this.ticket = in.readUTF();
  }
  
}
