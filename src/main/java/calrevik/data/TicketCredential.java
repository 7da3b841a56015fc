package calrevik.data;

/**
 * An opaque ticket backed credential interface. This credential type
 * contains an opaque ticket of type String. The ticket is bound to a
 * type and a user.
 * 
 *
 */
public interface TicketCredential extends Credential
{
  
  /**
   * Get the ticket.
   * @return  The ticket.
   */
  String getTicket();
  
  /**
   * Get the user identity to which the ticket is bound.
   * @return  The user identity.
   */
  String getUserId();
  
  /**
   * Get the type of the ticket. Often used to indicate the format of the
   * credential.
   * @return  The type of the ticket.
   */
  String getType();
    
}
