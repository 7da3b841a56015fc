package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * This class is responsible to manage scheduled query. 
 * 
 */
public class ScheduledQueryProperty implements Serializable {
  
  static final long serialVersionUID = 0L + 123L;
  
	private boolean scheduled;
	private ScheduledQueryPeriod period;
	private boolean notification;
  private boolean deliveryNotification;
	private int filterCondition;
	private String from;
	private String[] emails;
  private Date updateDate;
  private boolean updated;
  private String mailReport;
	
	/**
	 * Defaults avoid nulls: writeObject calls writeUTF on from and mailReport and reads
	 * emails.length, and all of these fail on null.
	 */
	public ScheduledQueryProperty() {
		scheduled = false;
		period = new ScheduledQueryPeriod();
		notification = false;
    deliveryNotification = false;
		filterCondition = 1;
		from = "";
		emails = new String[0];
    updateDate = null;
    updated = false;
    mailReport = "";
	}
    
  /**
   * This method returns a ScheduledQueryProperty object.
   * 
   * @param  in   the source of data
   * @param version the class version
   * @throws DataException  if the data property cannot be retrieved from the 
   *                        input stream.
   */
    public ScheduledQueryProperty(DataInput in, int version) 
    throws DataException {
      try {
        readFields(in, version);
      } catch (IOException ioe) {
        throw new DataException(
          "Impossible to reconstruct serialized ScheduledQueryProperty. " +
            "Caught " + ioe);
      }
    }

  /**
   * This method is responsible to set whether the query is executed on a 
   * periodic basis or not. 
   * 
   * @param  scheduled the flag which determines if the query is scheduled.
   */
	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
    // Changing the schedule clears updateDate and sets updated, so shouldModifyUpdateDate then
    // returns true.
    resetUpdateDate();
	}
	
  /**
   * This method is responsible to get whether query is scheduled or not.
   * 
   * @return <CODE>true</CODE> if the query is scheduled for a periodic 
   *         execution;  <CODE>false</CODE> if the history is not scheduled.
   */
	public boolean isScheduled() {
		return scheduled;
	}

  /**
   * This method is responsible to set the execution period of the scheduled 
   * query.   
   * 
   * @param  period the scheduled query period.
   */
	public void setPeriod(ScheduledQueryPeriod period) { 
		this.period = period;
    resetUpdateDate();
	}
	
  /**
   * This method is responsible to get the scheduled query period.
   * 
   * @return the query period.
   */
	public ScheduledQueryPeriod getPeriod() {
		return period;
	}
	
  /**
   * This method is responsible to set the scheduled query notification flag.
   * 
   * @param  notification the notification flag.
   */
	public void setNotification(boolean notification) {
		this.notification = notification;
	}
  
  /**
   * This method is responsible to get whether scheduled query notification 
   * is set or not.
   * 
   * @return <CODE>true</CODE> if the query notification is set;  
   *         <CODE>false</CODE> if the notification is not set.
   */
	public boolean isNotification() {
		return notification;
	}
  
  /**
   * This method is responsible to set the scheduled query 
   * delivery-notification flag.
   * 
   * @param  deliveryNotification the delivery-notification flag.
   */
	public void setDeliveryNotification(boolean deliveryNotification) {
		this.deliveryNotification = deliveryNotification;
	}
  
  /**
   * This method is responsible to get whether scheduled query 
   * delivery-notification is set or not.
   * 
   * @return <CODE>true</CODE> if the query delivery-notification is set;  
   *         <CODE>false</CODE> if the delivery-notification is not set.
   */
	public boolean isDeliveryNotification() {
		return deliveryNotification;
	}
	
  /**
   * This method is responsible to set the filter-condition of the
   * scheduled query. 
   * 
   * @param  filterCondition the filter-condition.
   */
	public void setFilterCondition(int filterCondition) {
		this.filterCondition = filterCondition;
	}
	
  /**
   * This method is responsible to get the current filter-condition.
   * 
   * @return the filter-condition.
   */
	public int getFilterCondition() {
		return filterCondition;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}	
	
	public void setEmails(String[] emails) {
		// null becomes an empty array. A non-null array is stored as given, and getEmails returns
		// that same array.
		if (emails == null) this.emails = new String[0];
		else this.emails = emails;		
	}
	
	public String[] getEmails() {
		return emails;
	}
	
	public String getEmailsAsString() {
		// Joins with commas and no spaces: {"a","b"} gives "a,b", and no emails gives an empty
		// string.
		StringBuffer sb = new StringBuffer();
		if (emails.length > 0) {
			sb.append(emails[0]);
			for (int i = 1; i < emails.length; i++) {
				sb.append(',');
				sb.append(emails[i]);
			}
		}
		return sb.toString();
	}
  
  public void setUpdateDate(Date date) {
    // Setting a date explicitly clears updated, the opposite of resetUpdateDate.
    this.updateDate = date;
    updated = false;    
  }
	
  public Date getUpdateDate() {
    return this.updateDate;
  }
  
  public void updateCompleted() {
    updated = true;
  }
  
  public boolean shouldModifyUpdateDate() {
    return updated;
  }

  public String getMailReport() {
      return mailReport;
  }

  public void setMailReport(String mailReport) {
      this.mailReport= mailReport;
  }
  
	
	public Object clone() {
		ScheduledQueryProperty sqp = new ScheduledQueryProperty();
		// setScheduled and setPeriod reset updateDate, so the date has to be copied after them.
		sqp.setScheduled(scheduled);
		sqp.setPeriod((ScheduledQueryPeriod)period.clone());
		sqp.setNotification(notification);
    sqp.setDeliveryNotification(deliveryNotification);
		sqp.setFilterCondition(filterCondition);
		sqp.setFrom(from);
		String[] newEmails = new String[emails.length];
		for (int i = 0; i < emails.length; i++) {
			// Emails are copied element by element, so the clone shares no array with this object.
			// Elements must be non-null.
			newEmails[i] = new String(emails[i]);
		}
		sqp.setEmails(newEmails);
    sqp.setUpdateDate((updateDate == null) ? 
                      null : new Date(updateDate.getTime()));
    // setUpdateDate just cleared updated and it is forced true here, so a clone always reports
    // shouldModifyUpdateDate as true.
    sqp.updated = true;
    sqp.setMailReport(mailReport);
		return sqp;
	}
	
	public int hashCode() {
		int result = 7;
		result = 31 * result + (isScheduled() ? 1 : 0);
		// All unscheduled instances hash to 31 * 7 + 0 = 217. This matches equals, which ignores
		// every other field for them.
		if (!isScheduled()) return result;
		result = 31 * result + (isNotification() ? 1 : 0);
		result = 31 * result + ((null == getPeriod()) ? 0 : getPeriod().hashCode());
		result = 31 * result + ((null == getFrom()) ? 0 : getFrom().hashCode());		
    result = 31 * result +
      ((null == getMailReport()) ? 0 : getMailReport().hashCode());		
    
		return result;
	}
	
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || getClass() != obj.getClass()) return false;		
		ScheduledQueryProperty sqp = (ScheduledQueryProperty)obj;
		if (sqp.isScheduled() != isScheduled()) return false;
		// Fields are compared only when scheduled, and the other object's period, from and
		// mailReport must be non-null. The updated flag is never compared.
		if (isScheduled()) {
			if (!sqp.getPeriod().equals(getPeriod())) return false;
			if (sqp.isNotification() != isNotification()) return false;
      if (sqp.isDeliveryNotification() != isDeliveryNotification()) {
          return false;
      }
			if (sqp.getFilterCondition() != getFilterCondition()) return false;
			if (!sqp.getFrom().equals(getFrom())) return false;						
			if (!sqp.getMailReport().equals(getMailReport())) return false;						
			if (!emailsEqual(sqp.getEmails(), getEmails())) return false;
      if (sqp.getUpdateDate() == null) {
        if (getUpdateDate() != null) return false;
      } else if (!sqp.getUpdateDate().equals(getUpdateDate())) return false;
		}
		return true;
	}
  
  private void resetUpdateDate() {
    updateDate = null;
    updated = true;
  }
	
	// this method assumes that they are not null.
	private boolean emailsEqual(String[] arr1, String[] arr2) {
		// Order-sensitive: the same addresses in a different order are unequal.
		if (arr1.length != arr2.length) return false;
		for (int i = 0; i < arr1.length; i++) 
			if (!arr1[i].equals(arr2[i])) return false;
		return true;
	}
	
  public void writeObject(DataOutput out) throws IOException {

		boolean hasUpdateDate = (updateDate != null);

    // Layout: scheduled, period, two notification flags, filterCondition, from, email count and
    // entries, date presence flag and millis, updated, mailReport. readFields must mirror this
    // order.
    out.writeBoolean(scheduled);
    period.writeObject(out);
    out.writeBoolean(notification);
    out.writeBoolean(deliveryNotification);
    out.writeInt(filterCondition);
    out.writeUTF(from);
    out.writeInt(emails.length);
    for (int i = 0; i < emails.length; i++) out.writeUTF(emails[i]);
    out.writeBoolean(hasUpdateDate);
    if (hasUpdateDate) out.writeLong(updateDate.getTime());
    out.writeBoolean(updated);
    // Written last because readFields skips it for versions below 13.
    out.writeUTF(mailReport);
  }

  private void readFields(DataInput in, int version) 
  throws IOException {
    scheduled = in.readBoolean();
    try {
      // A failed period read is reported on stderr and replaced by a default period. Reading then
      // continues with the next field.
      period = new ScheduledQueryPeriod(in, version);
    } catch (DataException de) {
      System.err.println(
          "Impossible to restore scheduled query period. " +
            "Setting default period.");
      period = new ScheduledQueryPeriod();
    }
    notification = in.readBoolean();
    deliveryNotification = in.readBoolean();
    filterCondition = in.readInt();
    from = in.readUTF();
    // A negative count from the stream throws NegativeArraySizeException.
    emails = new String[in.readInt()];
    for (int i = 0; i < emails.length; i++) emails[i] = in.readUTF();

    if (in.readBoolean()) {
			updateDate = new Date(in.readLong());
    } else {
      updateDate = null;
    }
    updated = in.readBoolean();
    // Streams below version 13 end after the updated flag.
    if (version < 13) {
        mailReport  = "";
    } else {
        mailReport = in.readUTF();
    }
  }

  /**
   * Throwing here makes Java serialization of any object graph holding this class fail with
   * IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    // Do not use serialization, call instead writeObject(DataOutput)
    throw new IOException("Should not be called");
  }

  private void readObject(java.io.ObjectInputStream in) 
    throws IOException, ClassNotFoundException {
    // Do not use serialization, use instead the (DataInput, int) constructor
    throw new IOException("Should not be called");
  }
  
}
