package calrevik.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

import calrevik.lang.SafirEval;

/**
 * Description of one Result of a Query, with its attributes.
 */
public interface Result {

    /**
     * Status codes. Interface fields are implicitly public, static and final. ResultImpl writes
     * the status as a plain int and reads it back, so these values are part of the stored format
     * and must keep their numbers. A fresh ResultImpl starts as OLD.
     */
    public final int OLD = 1;

    public final int NEW = 2;

    /**
     * ResultImpl.setStatus takes any int without a range check, so these three values are a
     * convention rather than something enforced.
     */
    public final int MODIFIED = 3;

    /**
     * Retrieve number of attributes.
     *
     * @return number of attributes in result
     */
    public int getNbrAttributes();

    /**
     * Retrieve backend name.
     *
     * @return the backend name
     */
    public String getBackendName();

    /**
     * Retrieve enumeration of attributes.
     *
     * @return an Enumeration of attributes
     */
    public Enumeration getAttributes();

    /**
     * Retrieve attribute identified by unique name supplied.
     * @param name   the attribute name to retrieve
     * @return corresponding attribute or notice that it does not exist
     */
    public Attribute getAttribute(String name);

    /**
     * Check if result satisfies constraints supplied.
     *
     * @param misc         object that can perform regex operations
     * @param matchAll       the result has to satisfy all or at least one
     *                     constraint
     * @param enm            the constraints to be checked on this result
     * @param includeTrusted controls check on trusted attributes. If false
     *                       trusted attributes are ignored in the validation
     */
    public boolean validate(SafirEval misc, boolean matchAll,
            Enumeration enm, boolean includeTrusted) throws DataException;


    /**
     * Mark result as processed.
     */
    public void mark();

    /**
     * Unmark result as processed.
     */
    public void unmark();

    /**
     * Check for processed status.
     *
     * @return processed status as boolean
     */
    public boolean isMarked();

    /**
     * Retrieve current status (i.e. <code>OLD</code> or <code>NEW</code>)
     * of this result.
     *
     * @return status
     */
    public int getStatus();

    /**
     * Retrieve sequence number.
     *
     * @return sequence number as int
     */
    public int getSequenceNumber();

    /**
     * Retrieve result logical size in bytes.
     *
     * @return size of result as int
     */
    public int getSize();

    /**
     * Retrieve the compact form of the result as a String.
     * Used for query result matching against the fulltext attribute.
     *
     * @return compact representation of result as String
     */
    public String toCompactString();

    /**
     * Write Result object to DataOutput stream.
     *
     * @param out the datastream that will be written to
     * @exception IOException signal that i/o problems occurred.
     */
    public void writeObject(DataOutput out) throws IOException;
}
