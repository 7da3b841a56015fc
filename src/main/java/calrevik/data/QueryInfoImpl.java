package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import calrevik.client.QueryControl;

/**
 * The implementation of the QueryInfo interface.
 */
public class QueryInfoImpl implements QueryInfo, Serializable {

    // The implemented version

    static final long serialVersionUID = 123;

    /** The object version */
    private int version = 0;

    /** The properties */
    private HashMap properties;

    /**
     * A constructor requiring the query control of the
     *   reported query
     */
    public QueryInfoImpl(QueryControl control) {

        // The scheduled properties are read from the control only when the query is scheduled.
        // Otherwise the next date stays null.
        Query query = control.getQuery();
        boolean isScheduled = control.isQueryScheduled();
        Date nextQDate = null;
        if (isScheduled) {
            nextQDate = control.getScheduledQueryProp().getUpdateDate();
        }
        initialize(
            query,
            isScheduled,
            nextQDate,
            control.getLastQueryDate(),
            control.getNbrResults(),
            control.getNbrNewResults());
    }

    /**
     * Main Constructor.
     *
     * @param query the query related to the object info
     * @param isScheduled indicates if the correspondig query
     *   is scheduled
     * @param nextQDate the date of the next launch of the scheduled
     *   query
     * @param lastQDate the date of the last execution of the query
     * @param resultsNb the total number of the query results
     * @param newResultsNb the number of new results
     */
    public QueryInfoImpl(
        Query query,
        boolean isScheduled,
        Date nextQDate,
        Date lastQDate,
        int resultsNb,
        int newResultsNb) {

        initialize(
            query,
            isScheduled,
            nextQDate,
            lastQDate,
            resultsNb,
            newResultsNb);

    }

    /**
     * Initialise the properies
     */
    private void initialize(
        Query query,
        boolean isScheduled,
        Date nextQDate,
        Date lastQDate,
        int resultsNb,
        int newResultsNb) {

        // All values live in one map keyed by fixed names. writeData and readData recognise only
        // these six keys, so a new property needs a matching branch in both.
        properties = new HashMap();

        String qName = query.getName();
        properties.put("qName", qName);
        // The flag is kept as the text "true" or "false", which isScheduled parses back.
        properties.put("qIsScheduling", String.valueOf(isScheduled));

        // The next date is stored only for a scheduled query with a known date, so getUpdateDate
        // returns null in every other case.
        if (isScheduled && (nextQDate != null)) {
            properties.put("nextQDate", nextQDate);
        }

        if (lastQDate != null) {
            properties.put("lastQDate", lastQDate);
        }

        // Both counters are always stored here. The -1 returned by the getters can therefore only
        // come from a stream that did not contain them.
        properties.put("resultsNb", new Integer(resultsNb));
        properties.put("newResultsNb", new Integer(newResultsNb));

    }

    /**
     * Returns the future update Date.
     *
     * @return the future launch Date if query is scheduled or
     *   null otherwise
     */
    public Date getUpdateDate() {
        return (Date) properties.get("nextQDate");
    }

    /**
     * Returns the last query date.
     *
     * @return the Date of the last execution or null if it
     *   has not yet been initialized
     */
    public Date getLastQueryDate() {
        return (Date) properties.get("lastQDate");
    }

    /**
     * Returns the number of results of an initialized query
     *
     * @return the number of results or -1 if not initialized
     */
    public int getNbrResults() {
        Integer nbr = (Integer) properties.get("resultsNb");
        if (nbr == null)
        {
            return -1;
        }
        else
        {
            return nbr.intValue();
        }
    }

    /**
     * Return the number of new results of an initialized query
     *
     * @return the new results number or -1 if not initialized
     */
    public int getNbrNewResults() {
        Integer newResults =
            (Integer) properties.get("newResultsNb");
        if (newResults == null)
        {
            return -1;
        }
        else
        {
            return newResults.intValue();
        }
    }

    /**
     * Clears the query result counters (number of all results
     * and number of new results). Makes their values equals to
     * zero.
     *
     */
    public void clearResults() {

        // Only counters already present are reset to zero. An absent counter stays absent, and its
        // getter keeps returning -1.
        if (((Integer) properties.get("resultsNb")) != null) {
            Integer zero = new Integer(0);
            properties.put("resultsNb", zero);
        }

        Integer newResultsInt = null;
        if (((Integer) properties.get("newResultsNb")) != null) {
            Integer zero = new Integer(0);
            properties.put("newResultsNb", zero);
        }

    }

    /**
     * Constructor for deserialization.
     * @param input the stream from which the object is deserialized
     * @exception IOException if problems reading the stream
     */
    public QueryInfoImpl(DataInput input) throws IOException {
        readData(input);
    }

    /**
     * Returns the name of the query.
     *
     * @return the Name
     */
    public String getName() {
        return (String) properties.get("qName");
    }

    /**
     * Returns whether the query is scheduled.
     *
     * @return true if the query is scheduled
     */
    public boolean isScheduled() {
        // A missing or empty flag means not scheduled. Any text other than "true", in any letter
        // case, also yields false.
        String upStr = (String) properties.get("qIsScheduling");
        if ((upStr != null) && (upStr.length() > 0)) {
            return new Boolean(upStr).booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Sets the "is scheduled" flag.
     *
     * @param isScheduled the new scheduled status
     */
    public void setScheduled(boolean isScheduled) {
        properties.put(
            "qIsScheduling", String.valueOf(isScheduled));

    }

    /**
     * Writes directly the object data on a "Data" Stream.
     * @param out the stream to write on
     * @exception IOException if problems writing the stream
     */
    public void writeData(DataOutput out) throws IOException {

        // Layout: version, entry count, then for each entry the key in modified UTF-8 followed by
        // a value whose type is chosen by the key.
        out.writeInt(version);

        out.writeInt(properties.size());

        // HashMap iteration order is unspecified, so every value is preceded by its key and
        // readData never depends on entry order.
        Iterator keys = properties.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.equals("qName")
                || key.equals("qIsScheduling")) {

                String str = (String) properties.get(key);
                out.writeUTF(key);
                out.writeUTF(str);

            } else if (key.equals("lastQDate") || key.equals("nextQDate")) {

                Date date = (Date) properties.get(key);
                out.writeUTF(key);
                // Dates travel as milliseconds since the epoch.
                out.writeLong(date.getTime());

            } else if (key.equals("resultsNb") || key.equals("newResultsNb")) {

                Integer resultsNb = (Integer) properties.get(key);
                out.writeUTF(key);
                out.writeInt(resultsNb.intValue());

            }
        }

    }

    /**
     * Reads directly the object data from a "Data" Stream.
     *
     * @param in the stream to read from
     * @exception IOException if problems reading the stream
     */
    private void readData(DataInput in) throws IOException {

        // The version is stored but does not change how the rest of the stream is read.
        version = in.readInt();

        int propCount = in.readInt();

        properties = new HashMap(propCount + 1);
        for (int i = 0; i < propCount; i++) {

            String key = in.readUTF();
            Object value = null;

            if (key.equals("qName")
                || key.equals("qIsScheduling")) {

                value = in.readUTF();

            } else if (key.equals("lastQDate") || key.equals("nextQDate")) {

                value = new Date(in.readLong());

            } else if (key.equals("resultsNb") || key.equals("newResultsNb")) {

                value = new Integer(in.readInt());

            } else {
                continue;
            }
            properties.put(key, value);

        }

    }

    /**
     * For Java serialization only.
     *
     * @param out the stream to write on
     * @exception IOException if problems writing the stream
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Java serialization goes through the same layout as writeData, since ObjectOutputStream
        // is itself a DataOutput.
        writeData(out);
    }

    /**
     * For Java serialization only.
     *
     * @param in the stream to read from
     * @exception IOException if problems reading the stream
     */
    private void readObject(ObjectInputStream in) throws IOException {
        // Field initialisers do not run on deserialization, so readData rebuilds both the map and
        // the version itself.
        readData(in);
    }

}
