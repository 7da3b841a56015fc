package calrevik.client;

import java.util.Vector;

import calrevik.data.CalrevikEvent;

/**
 * A specific interface for handling the query control as an editable context
 * object.
 *
 */
public interface EditableQueryControl extends QueryControl {

    // **
    // *** Sent messages
    // **

    /**
     * Called by the clerk when the search of this query is starting.
     */
    public abstract void starting();

    /**
     * Called by the clerk after a successful START with the server.
     */
    public abstract void started();

    /**
     * Receive the given results from the server for this query.
     *
     * @param source
     *            the source's name, the results just come from this source
     * @param result
     *            the list of results that has been retrieved from server
     */
    public abstract void receiving(String source, Vector result);

    /**
     * Called by the clerk when the server signals that the search has been
     * completed.
     */
    public abstract void searchCompleted();

    /**
     * Re-initializes this object.
     */
    public abstract void reinit();

    /**
     * Called by the clerk when the search of this query is being stopped.
     */
    public abstract void stopping();

    /**
     * Called by the clerk after the search of this query has been stopped.
     */
    public abstract void stopped();

    /**
     * Puts this query control in the deleted state.
     */
    public abstract void deleted();

    // **
    // *** Received messages
    // **

    /**
     * Tell the icon that his query has experienced an important event on server
     * side.
     *
     * @param event
     *            the {@link CalrevikEvent} originated server side
     */
    public abstract void status(CalrevikEvent event);

    /**
     * return <code>true</code> if this object should be saved by the
     * background saving.
     *
     */
    public abstract boolean needsBackgroundSaving();

    /**
     * return <code>true</code> if this object should be saved by the final
     * saving, upon client disconnection.
     */
    public abstract boolean needsFinalSaving();

    /**
     * force this query context to be saved
     */
    public abstract void flagAsModified();

    /**
     * Sets an optional property of this query control.
     */
    public abstract void setOptionalProperty(String name, String value);
}
