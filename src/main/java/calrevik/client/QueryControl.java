package calrevik.client;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.data.Constraint;
import calrevik.data.DataException;
import calrevik.data.Domain;
import calrevik.data.Query;
import calrevik.data.QueryInfo;
import calrevik.data.ScheduledQueryProperty;
import calrevik.ui.QueryIcon;

/**
 * This is the main control object to manipulate a query. Query objects are
 * wrapped by query controls, which are their usual manipulation objects.
 *
 * @see calrevik.data.Query
 * @see calrevik.client.QueryControlImpl
 */
public interface QueryControl {

    // States description
    public static final int NONE = 0, READY = 1, STARTING = 2, WAITING = 3, RECEIVING = 4, DONE = 5, FAILED = 6, STOPPING = 7, STOPPED = 8, DELETING = 9, DELETED = 10, RESTORING = 11,
	    RESTARTING = 12;

    // Errors/failures description
    public static final int INTERNALFAILURE = 60, NOTCONSTRAINED = 61, UNREACHABLE = 62, LOGINFAILED = 63, COULDNOTFETCH = 64, LOSTCONNECTION = 65, WASSTOPPED = 66, EXPIRED = 67;

    /**
     * return the icon peer of this object
     *
     */
    public abstract QueryIcon getIconPeer();

    /**
     * Set up the icon peer of this object
     *
     * @param peer
     *            the icon peer of this object
     * @param isInHub
     *            <code>true</code> if the icon is in the hub
     */
    public void setIconPeer(QueryIcon peer, boolean isInHub);

    /**
     * get the query of this object
     *
     */
    public abstract Query getQuery();

    /**
     * set the name of this query
     *
     * @param n
     *            name to set
     */
    public void setName(String n);

    /**
     * get the name of this query
     *
     * @return Name
     */
    public String getName();

    /**
     * Sets the query filtering level
     *
     * @param level
     *            integer that describes a level between lowest (min) and
     *            highest (max)
     * @throws DataException
     *             the level is not valid
     */
    public void setFilteringLevel(int level) throws DataException;

    /**
     * Get the query filtering level
     *
     * @return int representing a level between lowest (min) and highest (max)
     */
    public int getFilteringLevel();

    /**
     * returns the domain of this query as an enumeration
     *
     */
    public abstract Enumeration getDomain();

    /**
     * returns the domain selection of this query
     *
     * @return Domain sources selected
     */
    public abstract Domain getDomainSelection();

    /**
     * set the domain of this query by its id
     *
     * @param domainId
     *            id of the domain
     */
    public abstract void setDomain(String domainId);

    /**
     * set the domain of this query
     *
     */
    public abstract void setDomain(Domain domain);

    /**
     * Set the domain to be constrained by the sources.
     *
     * @param sources
     *            a vector of String representing sources with no repetitions
     */
    public abstract void setDomain(Vector sources);

    /**
     * sets the specified constraint
     *
     * @param name
     *            the property name
     * @param value
     *            the property value
     */
    public abstract void addConstraint(String name, String value, String excluded);

    /**
     * add the specified constraint by its type
     *
     * @param name
     *            the property name
     * @param value
     *            the property type
     */
    public abstract void addConstraint(String name, int value, String valueS);

    /**
     * return the constraint with the specified name.
     *
     * @param name
     *            the property name
     */
    public abstract Constraint getConstraint(String name);

    /**
     * erase from the query the constraints associated with the specified field
     *
     * @param name
     *            the property name
     */
    public abstract void delConstraint(String name);

    /**
     * erase all constraints associated with this query
     */
    public abstract void clearConstraints();

    /**
     * returns the attributes of this query
     *
     * @return the attribute values
     */
    public abstract java.util.Vector getAttributes(boolean progress, boolean isFavorite, boolean isProgressing, boolean needsHelp);

    /**
     * get the name of the domain
     *
     * @return the domain name
     */
    public abstract String getDomainName();

    /**
     * get the number of results
     *
     * @return the number of results
     */
    public abstract int getNbrResults();

    /**
     * get the nbr of sources
     *
     * @return the number of sources
     */
    public abstract int getNbrSources();

    /**
     * evaluate the number of sources
     *
     * @return the quantity of sources fired without failure
     */
    public abstract int getNbrSuccess();

    /**
     * evaluate the number of sources
     *
     * @return the quantity of sources that had failed
     */
    public abstract int getNbrFailed();

    /**
     * get the status of the query
     *
     * @return The int representing the state
     */
    public abstract int getStatus();

    /**
     * set the sorting attribute of this icon (and call a sort too)
     *
     * @param attributeID
     *            the attribute ID to sort on
     */
    public abstract void sort(String attributeID);

    /**
     * set the sorter of this icon and sort it with it
     *
     * @param sorter
     *            the sorter to use
     */
    public abstract void sort(ResultSorter sorter);

    /**
     * get a String which represent this query
     */
    public abstract String toString();

    /**
     * get a String which represent this query for the user
     */
    public abstract String toUser();

    /**
     * get the status of the given label
     */
    public abstract int getStatus(String labelID);

    /**
     * @param labelID
     *            the label ID corresponding to the label to find
     * @return the number of available results
     */
    public abstract int getAvailable(String labelID);

    /**
     * @param labelID
     *            the label ID corresponding to the label to find
     * @return the number of collected results
     */
    public abstract int getCollected(String labelID);

    /**
     * @param labelID
     *            the label ID corresponding to the label to find
     * @return the number of valid results
     */
    public abstract int getValid(String labelID);

    /**
     * @param labelID
     *            the labelID
     * @return the reason for the failure of this source
     */
    public abstract int getFailedCause(String labelID);

    /**
     * @return the elapsed time of the search
     */
    public abstract long getElapsedTime();

    /**
     * The historic information on this query is returned
     *
     * @return the history of this query
     */
    public abstract String getHistory();

    /**
     * return the scheduled query property of the query control
     */
    public abstract ScheduledQueryProperty getScheduledQueryProp();

    /**
     * set the scheduledQueryProperty of this Query
     */
    public abstract void setScheduledQueryProp(ScheduledQueryProperty prop);

    /**
     * remove the scheduledQueryProperty of this Query
     */
    public abstract void removeScheduledQueryProp();

    /**
     * set new value for scheduledQueryProp
     */
    public abstract void modifiedScheduledQueryProp();

    /**
     * Set a transient property of this queryControl.
     *
     * @param key
     * @param value
     */
    public abstract void setProp(String key, Serializable value);

    /**
     * Get a transient property of this queryControl.
     *
     * @param key
     * @return the property
     * @throws IOException
     */
    public abstract Serializable getProp(String key) throws IOException;

    /**
     * Remove a transient property of this queryControl.
     *
     * @param key
     */
    public abstract void removeProp(String key);

    /**
     * set new value for Prop
     *
     */
    public abstract void modifiedProp();

    /**
     * is the query is scheduled
     *
     */
    public abstract boolean isQueryScheduled();

    /**
     * return the last execution date of the scheduled query
     *
     * @return java.util.Date
     */
    public abstract Date getLastSearchDate();

    /**
     * return the last execution date of the query
     *
     * @return java.util.Date
     */
    public abstract Date getLastQueryDate();

    /**
     * return the last execution result of the scheduled query
     *
     */
    public abstract int getLastSearchResultNb();

    /**
     * get the number of new results
     *
     * @return the number of new results
     */
    public abstract int getNbrNewResults();

    /**
     * Set the maximum result number to keep in a scheduled query result.
     *
     * @param maxNbrResults
     */
    public abstract void setScheduledQueryMaximumResultNumber(int maxNbrResults);

    /**
     * Clear this QueryControl result.
     *
     */
    public abstract void clearResults();

    /**
     * Set this queryControl as modified.
     *
     */
    public abstract void flagAsModified();

    /**
     * get information on this query
     *
     * @return the QueryInfo of this query
     */
    public abstract QueryInfo getQueryInfo();

}
