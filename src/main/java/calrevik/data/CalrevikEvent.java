package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import calrevik.util.ResourceBundle;

/**
 * This class is responsible to manage the Calrevik events. 
 * 
 */
public class CalrevikEvent  implements Serializable {
  
  static final long serialVersionUID = 0L + 123L;

  //
  // Static definitions
  //

  private static transient HashMap idNames = new HashMap(26);
  
  // top level events
  public static final int ACTION = 1;  
  public static final int CALL = 2;
  public static final int FETCH = 3;
  public static final int PARSE = 4;
  public static final int FOUND = 5;
  public static final int DONE = 6;
  public static final int ERROR = 7;
  public static final int TRANSLATION = 8;
  public static final int FILTERED = 9;
  public static final int INTERNAL = 10;
  public static final int HIT_COUNT = 11;
  
  // sub level events
  public static final int DEFAULT = 0;
  /**
   * Sub-level ids start at 51; validateIds accepts any subId of at least 51 for any event.
   */
  public static final int CBKBSERVICE = 51;
  /**
   * Derived default sub-ids (eventId * 10) coincide with named values: DONE gives 60 (COMPLETE),
   * ERROR 70 (NOTCONSTRAINED), FILTERED 90 (DISCARDED), INTERNAL 100 (RECOVERY).
   */
  public static final int COMPLETE = 60;
  public static final int STOPPED = 61;
  public static final int NOTCONSTRAINED = 70;
  public static final int BROKENWRAPPER = 71;
  public static final int UNREACHABLE = 72;
  public static final int LOGINFAILED = 73;
  public static final int UNKNOWN = 74;
  public static final int EXPIRY = 75;
  public static final int OVERLOADED = 76;
  public static final int TOOMANYRESULTS = 77;
  public static final int DISCARDED = 90;
  
  // sub subtype events
  public static final int RECOVERY = 100;
  public static final int NATIVEQUERY = 101;
  
	
	//
	// Static initialization
	//

	static {
		idNames.put(new Integer(ACTION), "ACTION");
		idNames.put(new Integer(CALL), "CALL");
		idNames.put(new Integer(FETCH), "FETCH");
		idNames.put(new Integer(PARSE), "PARSE");
		idNames.put(new Integer(FOUND), "FOUND");
		idNames.put(new Integer(DONE), "DONE");
		idNames.put(new Integer(ERROR), "ERROR");
		idNames.put(new Integer(TRANSLATION), "TRANSLATION");
		idNames.put(new Integer(FILTERED), "FILTERED");
		idNames.put(new Integer(INTERNAL), "INTERNAL");
    idNames.put(new Integer(HIT_COUNT), "HIT_COUNT");
    
		idNames.put(new Integer(DEFAULT), "DEFAULT");
		idNames.put(new Integer(CBKBSERVICE), "CBKBSERVICE");
		idNames.put(new Integer(COMPLETE), "COMPLETE");
		idNames.put(new Integer(STOPPED), "STOPPED");
		idNames.put(new Integer(NOTCONSTRAINED), "NOTCONSTRAINED");
		idNames.put(new Integer(BROKENWRAPPER), "BROKENWRAPPER");
		idNames.put(new Integer(UNREACHABLE), "UNREACHABLE");
    idNames.put(new Integer(LOGINFAILED), "LOGINFAILED");
    idNames.put(new Integer(UNKNOWN), "UNKNOWN");
    idNames.put(new Integer(EXPIRY), "EXPIRY");
    idNames.put(new Integer(OVERLOADED), "OVERLOADED");
    // The name reported for TOOMANYRESULTS is the string TOOMUCHRESULTS.
    idNames.put(new Integer(TOOMANYRESULTS), "TOOMUCHRESULTS");
    idNames.put(new Integer(DISCARDED), "DISCARDED");
    
    idNames.put(new Integer(RECOVERY), "RECOVERY");
    idNames.put(new Integer(NATIVEQUERY), "NATIVEQUERY");
	}

  
  //
  // Instance data 
  //

  /**
   * Type of events. 
   */ 
  private transient int eventId;
  
  /**
   * Subtype of events.
   */ 
  private transient int subId;
  
  /**
   * Source of events.
   */ 
  private transient String source;

  /**
   * The user identification.
   */ 
  private transient long uid;

  /**
   * An event description.
   */
  private transient String msg;

  /**
   * Time of event creation.
   */ 
  private transient Date time;

  //
  // Instance methods
  // 

  /**
   * This method returns a event with the specified eventId, source(i.e. 
   * the issuer), and text message (describing what happened).
   * 
   * @param eventId  the identifier for the event type.
   * @param uid the identifier for the user.
   * @param source the source of the event origination.
   * @param msg the description of the event.
   */
	public CalrevikEvent(int eventId, long uid, String source, 
		String msg) {
    // This form always derives the sub-id as eventId * 10, so FETCH (3) gets 30.
    this.validateIds(eventId, DEFAULT);
		this.eventId = eventId;
    this.subId = eventId * 10;
		this.uid = uid;
		this.source = source;
		this.msg = DataUtility.enforceMaximalLength(msg);
		this.time = new Date(System.currentTimeMillis());
	}

  /**
   * This method returns a event with the specified eventId, source(i.e. the 
   * issuer), and text message (describing what happened).
   * 
   * @param eventId  the identifier for the event type.
   * @param subId  the identifier for the event sub-type.
   * @param uid  the user identification.
   * @param source the source of the event origination.
   * @param msg the description of the event.
   */
	public CalrevikEvent(int eventId, int subId, long uid, String source, 
                    String msg) {
    this.validateIds(eventId, subId);
		this.eventId = eventId;
    // DEFAULT is replaced by the derived sub-id, so this constructor never stores a subId of 0.
    this.subId = (subId == DEFAULT) ? eventId * 10 : subId;
		this.uid = uid;
		this.source = source;
		this.msg = DataUtility.enforceMaximalLength(msg);
		this.time = new Date(System.currentTimeMillis());
	}

  /**
   * This method returns a Calrevik event.
   * 
   * @param  in   the source of data
   * @param version the class version
   * @throws DataException  if the Calrevik event cannot be retrieved 
   *                        from the input stream.
   */
  public CalrevikEvent(DataInput in, int version) 
    throws DataException {
    try {
      readFields(in, version);
    } catch (IOException ioe) {
      // Any read failure, including a truncated stream, surfaces as DataException.
      throw new DataException(
        "Impossible to reconstruct serialized event. " +
          "Caught" + ioe);
    }
  }

  /**
   * Creates an event with all fields left unset.
   */  
  
  public CalrevikEvent() {
  }
    
  /**
   * This method is responsible to get a event Id.
   * 
   * @return the event Id.
   */
  public int getId() {
		return eventId;
  }

  /**
   * This method is responsible to get a event sub Id.
   * 
   * @return the event sub type Id.
   */
  public int getSubid() {
		return subId;
  }

  /**
   * This method is responsible to get the user id.
   * 
   * @return the user id.
   */
  public long getUid() {
		return uid;
  }

  /**
   * This method is responsible to get the event source.
   * 
   * @return the event source.
   */
	public String getSource() {
		return source;
	}
	
  /**
   * This method is responsible to get the event message.
   * 
   * @return the event message.
   */
	public String getMsg() {
		return msg;
	}
  
  /**
   * This method is responsible to get the event time of creation.
   * 
   * @return the event creation time.
   */
	public Date getTime() {
		return time;
	}
	
  /**
   * This method is responsible to get the hash code of the event.
   * 
   * @return the event hash code.
   */
	public int hashCode() {
    // Note: the time is not taken into account
		return getId() * 13 + getSubid() * 17 + getSource().hashCode() * 19;
	}
	
  /**
   * This method is responsible to test for the object equalness.
   * 
   * @return <CODE>true</CODE> if both object's ID's, sub ID's, messages and
   *         sources are equal;  otherwise <CODE>false</CODE>.
   */
	public boolean equals(Object other) {
    // Note: the time is not taken into account
		if (! (other instanceof CalrevikEvent)) return false;
		// instanceof lets subclasses compare equal. msg and source are dereferenced, so both must
		// be non-null on this event. Time is ignored.
		CalrevikEvent that = (CalrevikEvent)other;
		if (this.getId() !=  that.getId()) return false;
    if (this.getSubid() !=  that.getSubid()) return false;
    if (!this.getMsg().equals(that.getMsg())) return false;
		if (!this.getSource().equals(that.getSource())) return false;
		return true;
	}

  /**
   * This method returns a text description of the events.
   */
	public String toString() {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. time must
    // be non-null here.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String formatedTime = format.format(this.time);
    
    // The six arguments are positional for the CalrevikEvent.Message pattern, so keep this order.
    return ResourceBundle.getCompoundMessage("CalrevikEvent.Message",
      new String[] {getIdAsString(eventId) + "[" + eventId + "]",
                    getIdAsString(subId) + "[" + subId + "]",
                    source,
                    msg,
                    String.valueOf(uid),
                    formatedTime});
  }

  /**
   * This method is responsible to write object to DataOutput.
   * 
   * @param  out    the destination of data
   */
  public void writeObject(DataOutput out) throws IOException {

    // Layout: eventId, subId, uid as long, source, msg, creation millis. readFields reads in the
    // same order, and writeUTF rejects a null source or msg.
    out.writeInt(eventId);
    out.writeInt(subId);    
    out.writeLong(uid);
    out.writeUTF(source);
    out.writeUTF(msg);
    out.writeLong(time.getTime());
  }
  
  /**
   * This method validates the eventId and subId.
   * 
   * @param  eventId    the identifier for the event type
   * @param  subId  the identifier for the event sub-type
   */
  private void validateIds(int eventId, int subId) {
    
    // eventId must lie in 1..50, so DEFAULT and every sub-level value are rejected.
    if (eventId <= DEFAULT || eventId >= CBKBSERVICE)
       throw new IllegalArgumentException(
                   "Incorrect ID number for event:" + 
                   eventId + "(" + getIdAsString(eventId) + ")" +
                   " - ID should not be different from " +
                   DEFAULT + "(" + getIdAsString(DEFAULT) + ") " +
                   "and lower than " + 
                   CBKBSERVICE + "(" + getIdAsString(CBKBSERVICE) + ")");
       
    // A subId below 51 other than DEFAULT is accepted only if it equals eventId * 10. FETCH (3)
    // accepts 0, 30 or any value from 51, and rejects 20 and negatives.
    if (subId != DEFAULT && subId < CBKBSERVICE) {
      if (subId != eventId * 10) {
        throw new IllegalArgumentException(
          "Incorrect sub-ID number for event:" + 
            eventId + "(" + getIdAsString(eventId) + ")" +
            " - sub-ID should be equal to " + 
            DEFAULT + "(" + getIdAsString(DEFAULT) + ") " +
            "or greater or equal to " + 
            CBKBSERVICE + "(" + getIdAsString(CBKBSERVICE) + ")");
      }
    }
  }
  
  /**
   * This method is responsible to write object to ObjectOutputStream.
   * 
   * @param  out    the destination of data.
   * @exception IOException  if serialized object cannot be saved in the 
   *                         output stream.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    // All instance fields are transient, so Java serialization writes only what this custom layout
    // emits.
    writeObject((DataOutput)out);
  }
  
  /**
   * This method is responsible to read object from ObjectInputStream.
   * 
   * @param  in    the source of data.
   * @throws IOException  if serialized object cannot be retrieved from the 
   *                      input stream.
   */
  private void readObject(java.io.ObjectInputStream in) 
    throws IOException, ClassNotFoundException {
    // Streams from writeObject always carry a long uid, so version 16 is passed.
    readFields((DataInput)in, 16);
  }
  
  /**
   * This method is responsible to read object from DataInput.
   * 
   * @param  in    the source of data.
   * @param  version the class version
   * @exception IOException  if serialized object cannot be retrieved from the 
   *                         input stream.
   */
  private void readFields(DataInput in, int version) 
  throws IOException {
    eventId = in.readInt();
    subId = in.readInt();
    // Versions before 8 stored uid as a 4-byte int, which is widened here to long.
    if (version >= 8) {
      uid = in.readLong();
    } else {
      uid = in.readInt();
    }
    source = in.readUTF();  
    msg = in.readUTF();
    long l = in.readLong();
    time = new Date(l);
  }

	public static String getIdAsString(int eventId) {
		// Unmapped ids return UNKNOWN, the same text as the named sub-id 74, so the two cannot be
		// told apart in output.
		String entry = (String)idNames.get(new Integer(eventId));
		if (entry == null)
			return "UNKNOWN";
		return entry;
  }	

}
