/*
 * Tracks one query through its search lifecycle and keeps what the search produced. The lifecycle
 * calls starting, started, receiving, searchCompleted, stopping, stopped, searchFailed, deleting
 * and deleted each set a status through setStatus, which redraws the icon peer. Per-backend
 * SourceState entries are rebuilt at each start and then updated by receiving and by status
 * events. Setters raise a modified flag that needsBackgroundSaving reads and clears. writeObject
 * and readFields must read and write fields in the same order, and Java serialization is routed
 * through them too.
 */
package calrevik.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import calrevik.data.Attribute;
import calrevik.data.CalrevikEvent;
import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.DataUtility;
import calrevik.data.Domain;
import calrevik.data.Query;
import calrevik.data.QueryImpl;
import calrevik.data.QueryInfo;
import calrevik.data.QueryInfoImpl;
import calrevik.data.Result;
import calrevik.data.ResultImpl;
import calrevik.data.ScheduledQueryProperty;
import calrevik.ui.Calrevik;
import calrevik.ui.QueryIcon;

/**
 * The control of one query: its search status, the state of each searched
 * source, its results, schedule, properties and event history. The icon peer,
 * if any, is redrawn on every status change. A control works without UI and
 * without icon (on the server, and for the JSP client).
 * <p>
 * The control is stored with <code>writeObject(DataOutput)</code> and read
 * back with the <code>QueryControlImpl(DataInput)</code> constructor; its
 * results are stored with it.
 */
public class QueryControlImpl implements EditableQueryControl, Serializable {

    /**
     * Java serialization does not use the default field layout, because the private writeObject
     * and readObject below write the custom stored form instead.
     */
    static final long serialVersionUID = 123L;

    // Version of the stored form
    private static final int VERSION = 16;

    /**
     * Transient, so it is null after deserialization until connectToUI is called.
     */
    private transient Calrevik ui;

    /**
     * Null when there is no UI. After reading, only iconBytes holds the icon, until connectToUI
     * rebuilds it from those bytes.
     */
    private transient QueryIcon iconPeer;

    // Stored form of the icon, kept until the icon is restored
    private byte[] iconBytes = new byte[0];

    /**
     * Holds the results as well as the query definition, so result counts and sorting go through
     * it.
     */
    private QueryImpl query;

    /**
     * Starts at NONE, which reinit leaves unchanged.
     */
    private int status = NONE;

    // The SourceState of each searched backend
    private Vector sources = new Vector(5, 5);

    /**
     * Null means the query has no schedule, and isQueryScheduled then returns false.
     */
    private ScheduledQueryProperty scheduledProp;

    // Properties, kept as bytes until first read
    private Hashtable props = new Hashtable(5);

    // The CalrevikEvents received
    private Vector history = new Vector(5, 5);

    /**
     * Set when a search starts, not when it ends.
     */
    private Date lastQueryDate;

    /**
     * Set only by searchCompleted, so stopped or failed searches leave it unchanged.
     */
    private Date lastSearchDate;

    private int lastSearchResultNb;

    /**
     * 0 means no search has been started, which getElapsedTime reports as 0 seconds.
     */
    private long startTime;

    /**
     * 0 while a search runs, so getElapsedTime measures up to the current time.
     */
    private long endTime;

    /**
     * Starts true so that a new control is saved once even before any change.
     */
    private boolean modified = true;

    public QueryControlImpl(Calrevik ui, long uid, QueryIcon peer) {
        this.ui = ui;
        this.iconPeer = peer;
        try {
            this.query = new QueryImpl(uid);
        } catch (DataException e) {
            // A DataException from QueryImpl is rethrown unchecked, so callers of the constructor
            // do not have to handle it.
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Creates a control for a copy of the query of another control, with its
     * results, shown by a new icon peer.
     */
    public QueryControlImpl(Calrevik ui, long uid, QueryControl old, QueryIcon peer) {
        // Runs the plain constructor first to set the UI and peer. The query it creates is
        // replaced just below by a copy of the old query.
        this(ui, uid, peer);
        try {
            this.query = new QueryImpl(uid, old.getQuery(), true);
        } catch (DataException e) {
            throw new IllegalArgumentException(e.toString());
        }
        this.query.setName(old.getName());
        this.scheduledProp = old.getScheduledQueryProp();
        this.lastQueryDate = old.getLastQueryDate();
        this.status = old.getStatus();
        // Copying the status of a running query would leave the copy STARTING, WAITING or similar
        // with no search behind it, so reinit puts it back to READY.
        reinit();
    }

    public QueryControlImpl(DataInput in) throws DataException {
        try {
            // All fields come from the stream. The transient ui and icon peer stay null until
            // connectToUI is called.
            readFields(in);
        } catch (IOException e) {
            throw new DataException("Impossible to reconstruct serialized query control. Caught " + e);
        }
    }

    // **
    // *** Status
    // **

    public int getStatus() {
        return status;
    }

    private void setStatus(int newStatus) {
        // The status is set before the redraw so that the icon draws the new state.
        status = newStatus;
        if (iconPeer != null)
            iconPeer.redraw();
    }

    public void starting() {
        startTime = System.currentTimeMillis();
        endTime = 0;
        lastQueryDate = new Date(startTime);
        // Per-source states are rebuilt from the backends currently selected, so states from an
        // earlier search never leak into this one.
        sources.removeAllElements();
        for (Enumeration e = query.getDomainSelection().getBackends(); e.hasMoreElements();) {
            SourceState source = new SourceState(((Domain) e.nextElement()).getInternalName());
            // Each new SourceState is reset before it is added, so every backend begins the search
            // with cleared counts.
            source.reset();
            sources.addElement(source);
        }
        // modified is raised before setStatus, so a save triggered by the redraw already sees the
        // change.
        modified = true;
        setStatus(STARTING);
    }

    public void started() {
        setStatus(WAITING);
    }

    public void receiving(String source, Vector results) {
        // Stays 0 when addResults throws, so rejected results still count in the source's progress
        // but not in its value.
        int added = 0;
        try {
            added = query.addResults(results);
        } catch (DataException e) {
            System.err.println("Results of " + source + " ignored: " + e);
        }
        SourceState state = getSource(source);
        if (state != null) {
            // Progress grows by every result received and value only by the count addResults
            // returned. For example, 10 received and 7 returned gives progress +10 and value +7. A
            // source name not in the list updates only the query.
            state.addProgress(results.size());
            state.setValue(state.getValue() + added);
        }
        modified = true;
        setStatus(RECEIVING);
    }

    public void searchCompleted() {
        endTime = System.currentTimeMillis();
        // Every source is finished, including those that had already ended through a DONE or ERROR
        // event.
        for (int i = 0; i < sources.size(); i++)
            ((SourceState) sources.elementAt(i)).finish();
        lastSearchDate = new Date(endTime);
        // Taken from the query's total, so it includes results from earlier searches unless
        // clearResults was called.
        lastSearchResultNb = getNbrResults();
        modified = true;
        setStatus(DONE);
    }

    /**
     * Puts a query left in a transient state back to READY.
     */
    public void reinit() {
        // Only transient states such as STARTING, WAITING, RECEIVING, STOPPING and DELETING are
        // reset. Terminal states and NONE are kept.
        if (status != NONE && status != READY && status != DONE && status != FAILED && status != STOPPED)
            setStatus(READY);
    }

    public void stopping() {
        setStatus(STOPPING);
    }

    public void stopped() {
        endTime = System.currentTimeMillis();
        for (int i = 0; i < sources.size(); i++)
            ((SourceState) sources.elementAt(i)).stop();
        modified = true;
        setStatus(STOPPED);
    }

    public void deleting() {
        setStatus(DELETING);
    }

    /**
     * Sets the status DELETED and detaches the icon peer.
     */
    public void deleted() {
        setStatus(DELETED);
        // Cleared after the DELETED redraw, so later status changes no longer redraw the peer.
        iconPeer = null;
    }

    /**
     * The search failed: the sources still waiting fail with the cause given
     * (one of INTERNALFAILURE..EXPIRED).
     */
    public void searchFailed(int cause) {
        endTime = System.currentTimeMillis();
        for (int i = 0; i < sources.size(); i++)
            ((SourceState) sources.elementAt(i)).setTimeout(cause);
        modified = true;
        setStatus(FAILED);
    }

    /**
     * Records an event and applies DONE and ERROR events to the state of
     * their source.
     */
    public void status(CalrevikEvent event) {
        // Every event is recorded in the history, including events of sources that this search
        // does not know.
        history.addElement(event);
        SourceState source = getSource(event.getSource());
        if (source != null) {
            if (event.getId() == CalrevikEvent.DONE) {
                // A DONE event with subid STOPPED marks the source WASSTOPPED. Any other DONE
                // event finishes the source.
                if (event.getSubid() == CalrevikEvent.STOPPED)
                    source.setTimeout(WASSTOPPED);
                else
                    source.finish();
            } else if (event.getId() == CalrevikEvent.ERROR) {
                source.setTimeout(failureCause(event.getSubid()));
            }
        }
        // Sets the same status again only to redraw the icon with the new source state.
        setStatus(status);
    }

    private static int failureCause(int subId) {
        switch (subId) {
        case CalrevikEvent.NOTCONSTRAINED:
            return NOTCONSTRAINED;
        case CalrevikEvent.UNREACHABLE:
            return UNREACHABLE;
        case CalrevikEvent.LOGINFAILED:
            return LOGINFAILED;
        case CalrevikEvent.EXPIRY:
            return EXPIRED;
        default:
            // Any subid not mapped above, including unknown ones, becomes INTERNALFAILURE.
            return INTERNALFAILURE;
        }
    }

    // **
    // *** UI
    // **

    public QueryIcon getIconPeer() {
        return iconPeer;
    }

    public void setIconPeer(QueryIcon peer, boolean isInHub) {
        iconPeer = peer;
    }

    /**
     * Attaches a restored query to the GUI, rebuilding its icon from its
     * stored form.
     */
    public void connectToUI(Calrevik ui) throws IOException {
        this.ui = ui;
        // A null UI only clears the reference and keeps the current icon peer.
        if (ui == null)
            return;
        // Rebuilds the peer from the icon bytes read with the control, starting at offset 0. A
        // null result is reported as an IOException naming the query uid.
        iconPeer = ui.restoreQueryIcon(iconBytes, 0, this);
        if (iconPeer == null)
            throw new IOException("The icon of query " + query.getUid() + " could not be restored");
    }

    // **
    // *** Query
    // **

    public Query getQuery() {
        return query;
    }

    public void setName(String n) {
        query.setName(n);
        modified = true;
    }

    public String getName() {
        return query.getName();
    }

    public void setFilteringLevel(int level) throws DataException {
        query.setFilteringLevel(level);
        modified = true;
    }

    public int getFilteringLevel() {
        return query.getFilteringLevel();
    }

    public Enumeration getDomain() {
        return query.getDomain();
    }

    public Domain getDomainSelection() {
        return query.getDomainSelection();
    }

    public String getDomainName() {
        return query.getDomainName();
    }

    public void setDomain(String domainId) {
        try {
            query.setDomain(domainId);
            modified = true;
        } catch (DataException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public void setDomain(Domain domain) {
        query.setDomain(domain);
        modified = true;
    }

    public void setDomain(Vector sources) {
        try {
            query.setDomain(sources);
            modified = true;
        } catch (DataException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Adds the constraint (attribute, operator name, value).
     */
    public void addConstraint(String name, String opName, String value) {
        // Converts the operator name to its code with DataUtility and then takes the same path as
        // the integer overload.
        addConstraint(name, DataUtility.getOpFromName(opName), value);
    }

    public void addConstraint(String name, int op, String value) {
        try {
            // A constraint that DataFactory or the query rejects becomes an
            // IllegalArgumentException, and modified is not raised.
            query.addConstraint(DataFactory.createConstraint(name, op, value));
            modified = true;
        } catch (DataException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public Constraint getConstraint(String name) {
        return query.getConstraint(name);
    }

    public void delConstraint(String name) {
        query.delConstraint(name);
        modified = true;
    }

    public void clearConstraints() {
        query.clearConstraints();
        modified = true;
    }

    public void setOptionalProperty(String name, String value) {
        query.setOptionalProperty(name, value);
        modified = true;
    }

    public void setScheduledQueryMaximumResultNumber(int maxNbrResults) {
        query.setScheduledQueryMaximumResultNumber(maxNbrResults);
    }

    public String toString() {
        return query.toString();
    }

    public String toUser() {
        return query.toUser();
    }

    // **
    // *** Results
    // **

    public int getNbrResults() {
        return query.getNbrResults();
    }

    /**
     * @return the number of results with the status NEW.
     */
    public int getNbrNewResults() {
        int count = 0;
        // Walks all results each time, so the cost grows with the result count.
        for (Enumeration e = query.getResults(); e.hasMoreElements();)
            if (((Result) e.nextElement()).getStatus() == Result.NEW)
                count++;
        return count;
    }

    public void sort(String attributeID) {
        sort(new ResultSortedByAttrib(attributeID));
    }

    public void sort(ResultSorter sorter) {
        query.sort(sorter);
    }

    public void clearResults() {
        query.clearResults();
        for (int i = 0; i < sources.size(); i++)
            ((SourceState) sources.elementAt(i)).clearCounts();
        modified = true;
    }

    /**
     * @return a Vector of SelectionAttribute: the visible attributes of the
     *         results, with the percentage of results carrying each.
     */
    public Vector getAttributes(boolean progress, boolean isFavorite, boolean isProgressing, boolean needsHelp) {
        Vector attributes = new Vector(10, 10);
        Hashtable byName = new Hashtable(10);
        for (Enumeration e = query.getResults(); e.hasMoreElements();) {
            // Counts, for each visible attribute name, how many results carry it. The names are
            // kept in the order they are first met.
            for (Enumeration a = ((Result) e.nextElement()).getAttributes(); a.hasMoreElements();) {
                String name = ((Attribute) a.nextElement()).getName();
                if (DataUtility.isHiddenAttribute(name))
                    continue;
                SelectionAttributeImpl attribute = (SelectionAttributeImpl) byName.get(name);
                if (attribute == null) {
                    attribute = new SelectionAttributeImpl(name, 0);
                    byName.put(name, attribute);
                    attributes.addElement(attribute);
                }
                attribute.incrementCoverage();
            }
        }
        // With no results the attribute list is empty, so the loop below never divides by zero.
        int nbr = getNbrResults();
        for (int i = 0; i < attributes.size(); i++) {
            SelectionAttributeImpl attribute = (SelectionAttributeImpl) attributes.elementAt(i);
            // Turns the count into a whole percentage by integer division. For example, 3 of 4
            // results gives 75, and 1 of 3 gives 33.
            attribute.setCoverage(attribute.getCoverage() * 100 / nbr);
        }
        return attributes;
    }

    // **
    // *** Sources
    // **

    private SourceState getSource(String name) {
        // Linear search by name. The callers below treat a null result as NONE or as a count of 0.
        for (int i = 0; i < sources.size(); i++) {
            SourceState source = (SourceState) sources.elementAt(i);
            if (source.getName().equals(name))
                return source;
        }
        return null;
    }

    public int getNbrSources() {
        // Taken from the domain selection, not from the sources list, so it can differ from the
        // number of states before starting is called.
        return query.getDomainSelection().getNbrBackends();
    }

    public int getNbrSuccess() {
        // Counts the sources whose state code equals the given value.
        return countSources(5);
    }

    public int getNbrFailed() {
        return countSources(6);
    }

    private int countSources(int state) {
        int count = 0;
        for (int i = 0; i < sources.size(); i++)
            if (((SourceState) sources.elementAt(i)).getState() == state)
                count++;
        return count;
    }

    public int getStatus(String labelID) {
        SourceState source = getSource(labelID);
        return source == null ? NONE : source.getState();
    }

    public int getAvailable(String labelID) {
        // Same value as getCollected.
        return getCollected(labelID);
    }

    public int getCollected(String labelID) {
        SourceState source = getSource(labelID);
        return source == null ? 0 : source.getAmount();
    }

    public int getValid(String labelID) {
        SourceState source = getSource(labelID);
        return source == null ? 0 : source.getValue();
    }

    public int getFailedCause(String labelID) {
        SourceState source = getSource(labelID);
        return source == null ? 0 : source.getTimeout();
    }

    /**
     * @return the duration of the last search in seconds, up to now if it
     *         is still running.
     */
    public long getElapsedTime() {
        if (startTime == 0)
            return 0;
        // Integer division truncates to whole seconds. For example, a start at 1000 ms and an end
        // at 4500 ms gives 3.
        return ((endTime == 0 ? System.currentTimeMillis() : endTime) - startTime) / 1000L;
    }

    public String getHistory() {
        StringBuffer text = new StringBuffer();
        // Each event is written by its toString and followed by a newline.
        for (int i = 0; i < history.size(); i++)
            text.append(history.elementAt(i)).append('\n');
        return text.toString();
    }

    // **
    // *** Schedule, dates and properties
    // **

    public ScheduledQueryProperty getScheduledQueryProp() {
        return scheduledProp;
    }

    public void setScheduledQueryProp(ScheduledQueryProperty prop) {
        scheduledProp = prop;
        modified = true;
    }

    public void removeScheduledQueryProp() {
        scheduledProp = null;
        modified = true;
    }

    public void modifiedScheduledQueryProp() {
        modified = true;
    }

    public boolean isQueryScheduled() {
        return scheduledProp != null && scheduledProp.isScheduled();
    }

    public Date getLastSearchDate() {
        return lastSearchDate;
    }

    public Date getLastQueryDate() {
        return lastQueryDate;
    }

    public int getLastSearchResultNb() {
        return lastSearchResultNb;
    }

    /**
     * The value is stored as an object and is only turned into bytes when the control is written.
     */
    public void setProp(String key, Serializable value) {
        props.put(key, value);
        modified = true;
    }

    /**
     * @return the property, read from its stored bytes on first access.
     */
    public Serializable getProp(String key) throws IOException {
        Object value = props.get(key);
        // A byte array means the property still holds its stored form from readFields. It is
        // decoded with Java serialization and cached in place, so later calls return the same
        // object.
        if (value instanceof byte[]) {
            try {
                value = new ObjectInputStream(new ByteArrayInputStream((byte[]) value)).readObject();
            } catch (ClassNotFoundException e) {
                // ClassNotFoundException is wrapped so that callers handle only IOException.
                throw new IOException(e.toString());
            }
            props.put(key, value);
        }
        return (Serializable) value;
    }

    public void removeProp(String key) {
        props.remove(key);
        modified = true;
    }

    public void modifiedProp() {
        modified = true;
    }

    public QueryInfo getQueryInfo() {
        return new QueryInfoImpl(this);
    }

    // **
    // *** Saving
    // **

    public void flagAsModified() {
        modified = true;
    }

    /**
     * @return true once after each modification: the caller saves it.
     */
    public boolean needsBackgroundSaving() {
        // Reading the flag clears it, so a second call returns false until the next change.
        boolean needed = modified;
        modified = false;
        return needed;
    }

    public boolean needsFinalSaving() {
        // Shares the flag with needsBackgroundSaving, so calling either one consumes the flag for
        // both.
        return needsBackgroundSaving();
    }

    /**
     * @return true when both tables have the same keys with equal values;
     *         a null table is an empty one.
     */
    public static boolean sameHashtableContent(Hashtable one, Hashtable other) {
        // A null table counts as empty, so null and an empty table compare equal.
        Hashtable a = one == null ? new Hashtable(1) : one;
        Hashtable b = other == null ? new Hashtable(1) : other;
        return a.equals(b);
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof QueryControlImpl))
            return false;
        QueryControlImpl other = (QueryControlImpl) o;
        // Status, query, source states, history, last query date, schedule and property keys must
        // all match before values and results are compared.
        if (status != other.status || !query.equals(other.query) || !sources.equals(other.sources)
                || !history.equals(other.history) || !sameDate(lastQueryDate, other.lastQueryDate)
                || !(scheduledProp == null ? other.scheduledProp == null : scheduledProp.equals(other.scheduledProp))
                || !props.keySet().equals(other.props.keySet()))
            return false;
        try {
            for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                // getProp decodes stored bytes on both controls and caches the result, so
                // comparing two controls changes their property tables.
                if (!getProp(key).equals(other.getProp(key)))
                    return false;
            }
        } catch (IOException e) {
            // A property that cannot be decoded makes the controls unequal.
            return false;
        }
        return sameResults(other);
    }

    public int hashCode() {
        // Uses only the query, so equal controls, which have equal queries, share a hash code.
        return query.hashCode();
    }

    private static boolean sameDate(Date one, Date other) {
        return one == null ? other == null : one.equals(other);
    }

    private boolean sameResults(QueryControlImpl other) {
        if (getNbrResults() != other.getNbrResults())
            return false;
        // Results are compared by position and by sequence number, so the same results in a
        // different sort order are not equal.
        for (int i = 0; i < getNbrResults(); i++)
            if (!query.getResult(i).equals(other.query.getResult(i))
                    || query.getResult(i).getSequenceNumber() != other.query.getResult(i).getSequenceNumber())
                return false;
        return true;
    }

    // **
    // *** Stored form
    // **

    /**
     * Writes the control, its query and results, source states, schedule,
     * dates, properties, history and icon.
     */
    public void writeObject(DataOutput out) throws IOException {
        // Writes the version first, and readFields passes it to every nested reader. The order of
        // the writes below must match readFields exactly.
        out.writeInt(VERSION);
        query.writeObject(out);
        out.writeInt(status);
        out.writeInt(query.getNbrResults());
        for (Enumeration e = query.getResults(); e.hasMoreElements();)
            ((Result) e.nextElement()).writeObject(out);
        out.writeInt(sources.size());
        for (int i = 0; i < sources.size(); i++)
            ((SourceState) sources.elementAt(i)).write(out);
        out.writeBoolean(scheduledProp != null);
        if (scheduledProp != null)
            scheduledProp.writeObject(out);
        // -1 stands for a null date, and readFields maps it back to null.
        out.writeLong(lastQueryDate == null ? -1L : lastQueryDate.getTime());
        out.writeLong(lastSearchDate == null ? -1L : lastSearchDate.getTime());
        out.writeInt(lastSearchResultNb);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeInt(props.size());
        for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Object value = props.get(key);
            // Properties never decoded since reading are written back as the same bytes. Others
            // are encoded with Java serialization, so each value needs a serializable class.
            if (!(value instanceof byte[])) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(100);
                ObjectOutputStream oos = new ObjectOutputStream(bytes);
                oos.writeObject(value);
                oos.close();
                value = bytes.toByteArray();
            }
            out.writeUTF(key);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        }
        out.writeInt(history.size());
        for (int i = 0; i < history.size(); i++)
            ((CalrevikEvent) history.elementAt(i)).writeObject(out);
        // With a live peer, the icon is encoded again and kept in iconBytes. Without one, the
        // bytes read earlier are written unchanged, so a control used without UI keeps its icon.
        if (iconPeer != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(200);
            DataOutputStream dos = new DataOutputStream(bytes);
            iconPeer.writeObject(dos);
            dos.flush();
            iconBytes = bytes.toByteArray();
        }
        out.writeInt(iconBytes.length);
        out.write(iconBytes);
    }

    private void readFields(DataInput in) throws IOException, DataException {
        int version = in.readInt();
        query = new QueryImpl(in, version);
        status = in.readInt();
        int count = in.readInt();
        Vector results = new Vector(count);
        for (int i = 0; i < count; i++)
            results.addElement(new ResultImpl(in, version));
        // Results are read into a separate list first and then added to the query in one call.
        query.addResults(results, true);
        sources = new Vector(5, 5);
        count = in.readInt();
        for (int i = 0; i < count; i++)
            sources.addElement(new SourceState(in));
        scheduledProp = in.readBoolean() ? new ScheduledQueryProperty(in, version) : null;
        long date = in.readLong();
        lastQueryDate = date == -1L ? null : new Date(date);
        date = in.readLong();
        lastSearchDate = date == -1L ? null : new Date(date);
        lastSearchResultNb = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        props = new Hashtable(5);
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            // Properties stay as raw bytes until getProp decodes them.
            props.put(key, value);
        }
        history = new Vector(5, 5);
        count = in.readInt();
        for (int i = 0; i < count; i++)
            history.addElement(new CalrevikEvent(in, version));
        iconBytes = new byte[in.readInt()];
        in.readFully(iconBytes);
        // Cleared because the fields now match the stored form, so there is nothing new to save
        // yet.
        modified = false;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The ObjectOutputStream is used as a DataOutput, so Java serialization produces the same
        // custom stored form.
        writeObject((DataOutput) out);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        try {
            readFields(in);
        } catch (DataException e) {
            // readObject may throw only IOException, so a DataException is converted into one.
            throw new IOException(e.toString());
        }
    }
}
