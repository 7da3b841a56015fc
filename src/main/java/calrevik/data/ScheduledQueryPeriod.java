package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

/**
* Defines the period used to schedule the updates.
*/
public class ScheduledQueryPeriod implements Cloneable, Serializable {

    // The implemented version

    static final long serialVersionUID = 123;

    /** Daily period definition. */
    public static final int DAILY = 1;

    /** Weekly period definition. */
    public static final int WEEKLY = 2;

    /** Monthly period definition. */
    public static final int MONTHLY = 3;

    /** The maximum day of month. */
    public static final int MAX_MONTHDAY = 31;

    /** The period. */
    private int period = WEEKLY;

    /** The number of days for daily period. */
    private int dayCount = 3;

    /** The week day. */
    private int weekDay = Calendar.SUNDAY;

    /** The day of the month. */
    private int monthDay = 1;

    /** The number of months between two queries. */
    private int monthCount = 1;

    /**
     * Main Constructor.
     */
    public ScheduledQueryPeriod() {
    }

    /**
     * Constructor for deserialization.
     * @param in calling input stream
     * @param version version number
     * @exception DataException if the stream cannot be read
     */
    public ScheduledQueryPeriod(DataInput in, int version)
        throws DataException {
        // The version is passed through, but readData reads the same five ints for any version.
        try {
            readData(in, version);
        } catch (IOException e) {
            throw new DataException(
                "Impossible to reconstruct serialized ScheduledQueryPeriod. Caught "
                    + e);
        }
    }

    /**
     * Sets the period.
     *
     * @param period the value of period to be used
     */
    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * Gets the period.
     *
     * @return the period currently set in scheduled period
     */
    public int getPeriod() {
        return period;
    }

    /**
     * Sets the number of days for daily period.
     *
     * @param dayCount the number of days for daily period
     */
    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    /**
     * Gets the number of days for daily period.
     *
     * @return the number of days for daily period
     */
    public int getDayCount() {
        return dayCount;
    }

    /**
     * Set the week day.
     *
     * @param weekDay the week day
     */
    public void setWeekDay(int weekDay) {
        this.weekDay = weekDay;
    }

    /**
     * Gets the week day.
     *
     * @return the week day
     */
    public int getWeekDay() {
        return weekDay;
    }

    /**
     * Sets the day of the month.
     *
     * @param monthDay the day of the month
     */
    public void setMonthDay(int monthDay) {
        this.monthDay = monthDay;
    }

    /**
     * Gets the day of the month.
     *
     * @return the day of the month
     */
    public int getMonthDay() {
        return monthDay;
    }

    /**
     * Sets the number of months between two queries.
     *
     * @param monthCount the number of months between two queries
     */
    public void setMonthCount(int monthCount) {
        this.monthCount = monthCount;
    }

    /**
     * Gets the number of months between two queries.
     *
     * @return the number of months between two queries
     */
    public int getMonthCount() {
        return monthCount;
    }

    /**
     * Overrides default cloning.
     * @return copy
     */
    public Object clone() {
        // All five fields are copied, including those that equals ignores for the current period.
        ScheduledQueryPeriod clone = new ScheduledQueryPeriod();
        clone.period = period;
        clone.dayCount = dayCount;
        clone.weekDay = weekDay;
        clone.monthDay = monthDay;
        clone.monthCount = monthCount;
        return clone;
    }

    /**
     * Mixes in only the fields that equals compares for the current period. For WEEKLY with
     * Calendar.SUNDAY (1): 7*31+2 = 219, then 31*219 + 31*1 = 6820.
     */
    public int hashCode() {
    	int result = 7;
    	result = 31 * result + this.getPeriod();
    	if (this.getPeriod() == DAILY) {
    		result = 31 * result + this.getDayCount();
    	} else if (this.getPeriod() == WEEKLY) {
    		result = 31 * result +  31*this.getWeekDay();
    	}  else if (this.getPeriod() == MONTHLY) {
    		result = 31 * result +  31*this.getMonthDay() + 31*this.getMonthCount();
    	}
    	return result;
    }

    /**
     * Equality between 2 ScheduledQueryPeriod.
     * Compares only values of attributes based on period. 
     */
    public boolean equals(Object obj) {
    	if (obj == this) return true;
    	if ((obj == null) || (getClass() != obj.getClass())) return false;
    	ScheduledQueryPeriod sq = (ScheduledQueryPeriod) obj;
    	// Only the fields belonging to the current period take part, so two WEEKLY periods that
    	// differ only in dayCount or monthDay are equal.
    	return ((sq.period == period) &&
    			((period == DAILY && sq.dayCount == dayCount) ||
    			 (period == WEEKLY && sq.weekDay == weekDay) ||
    			 (period == MONTHLY && sq.monthDay == monthDay && sq.monthCount == monthCount))
    			);
    }
    
    /**
     * For Java serialization only.
     *
     * @param out the stream to write on
     * @exception IOException signals that a data problem occurred
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Java serialization uses the same five-int layout as the public writeObject.
        writeObject((DataOutput) out);
    }

    /**
     * For Java serialization only.
     *
     * @param in the stream to read from
     * @exception IOException signals that a data problem occurred
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // Read as version 16, although the layout does not depend on the version.
        readData(in, 16);
    }

    /**
     * Five ints in fixed order: period, dayCount, weekDay, monthDay, monthCount. All five are
     * written whatever the period, and readData must read them in this order.
     */
    public void writeObject(DataOutput out) throws IOException {

        out.writeInt(period);
        out.writeInt(dayCount);
        out.writeInt(weekDay);
        out.writeInt(monthDay);
        out.writeInt(monthCount);

    }

    private void readData(DataInput in, int v)
        throws IOException {

        // No range checks are made; values are taken exactly as written.
        period = in.readInt();
        dayCount = in.readInt();
        weekDay = in.readInt();
        monthDay = in.readInt();
        monthCount = in.readInt();

    }

}
