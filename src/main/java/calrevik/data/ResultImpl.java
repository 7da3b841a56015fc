package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.lang.SafirEval;
import calrevik.util.Assert;

/**
 * Implementation of the <code>Result</code> interface.
 */
public final class ResultImpl implements Cloneable, Serializable, EditableResult {

    // The implemented version

    static final long serialVersionUID = 123;

    /** Name of the generating backend */
    protected String backendName;

    /** The domain associated to the backend name */
    private Domain domain;

    /** List of associated attributes */
    protected Vector attributes;

    /** Marking as processed boolean */
    protected boolean marked;

    /** Status of result, i.e {OLD, NEW, MODIFIED}*/
    protected int status;

    /** Logical size of result in bytes */
    protected int size;

    /** Sequence number */
    protected int sequenceNumber;

    /**
     * Creates result.
     *
     * @param backendName the name of generating backend
     */
    ResultImpl(String backendName) {

        this.backendName = backendName;

        // init must run first, because addAttribute appends to the attribute vector and adds to
        // size.
        init();

        // Every result built here starts with the source attribute, derived from the backend name,
        // as its first attribute. writeObject leaves it out of the stream and readFields recreates
        // it.
        try {
            this.addAttribute(
                DataFactory.createAttribute(
                    DataConstants.SOURCE_ATTRIBUTE_LABEL,
                    DomainConfig.extractDisplayName(backendName)));
        } catch (DataException e) {
            // A fresh result holds no attributes yet, so a duplicate-name failure cannot occur
            // here.
            Assert.check(false, "impossible to create source attribute");
        }        

    }

    /**
     * Main constructor for deserialization, number given is used for reading.
     *
     * @param dstream the datainput stream from which we are deserializing
     * @param v       version identifier
     * @exception DataException in case of attribute declared twice
     */
    public ResultImpl(DataInput dstream, int v) throws DataException {

        // The source attribute is not read from the stream; readFields rebuilds it from the
        // backend name.
        init();

        try {
            readFields(dstream, v);
        } catch (IOException e) {
            throw new DataException(
                "Impossible to reconstruct serialized result. Caught" + e);
        }
    }

    /**
     * Initialization.
     */
    private void init() {

        // prevent a fresh result to be NEW if never modified

        this.status = OLD;

        // Initial capacity 5, growing by 2 when full.
        this.attributes = new java.util.Vector(5, 2);

        // 0 bytes to make size computation incremental based on
        // the addition of the first attribute,
        //
        this.size = 0;

        // -1 means no sequence number
        //
        this.sequenceNumber = -1;

    }

    /**
     * Add an Attribute to the Result.
     *
     * @param attr the attribute to add
     * @exception DataException in case of attribute declared twice
     */
    public final void addAttribute(Attribute attr) throws DataException {

        if (attr == null) {
            throw new DataException(
                "Unable to add undefined attribute to a result");
        }

        // try if same name
        if (this.getAttribute(attr.getName()) != null) {
            // readFields recognises this failure by the start of the message, so the wording must
            // stay the same.
            throw new DataException(
                "Unable to add twice the same attribute ["
                    + attr.getName()
                    + "] to result "
                    + this.toString());
        }

        // Names are unique within a result, so getAttribute's first match is the only one. As an
        // example of the size rule below, an attribute whose toString has 10 characters adds 20.
        this.attributes.addElement(attr);

        // get up result size according to the length of the attribute
        // (mind : 2 bytes per character).
        //
        this.size += 2 * attr.toString().length();
    }

    /**
     * Only an attribute found by equals in the list is replaced. If none is found, nothing changes
     * and no exception is thrown. The size moves by the difference of the two string lengths times
     * 2.
     */
    public void replaceAttribute(Attribute aOld, Attribute aNew)
        throws DataException {

        if (aOld == null) {
            throw new DataException("Unable to replace an undefined attribute");
        }

        if (aNew == null) {
            throw new DataException(
                "Unable to replace an attribute with an undefined one");
        }

        int index = this.attributes.indexOf(aOld);

        if (index != -1) {
            this.size -= 2 * aOld.toString().length();
            this.attributes.setElementAt(aNew, index);
            this.size += 2 * aNew.toString().length();

        }
    }

    public void replaceAllAttributes(Attribute[] attributes)
        throws DataException {
        // The source attribute is cleared too and is present afterwards only if the array contains
        // it. A null element or a repeated name stops with DataException, keeping the elements
        // already added.
        this.attributes.removeAllElements();
        this.size = 0;
        for (int i = 0; i < attributes.length; i++) {
            this.addAttribute(attributes[i]);
        }
    }

    public void removeAttribute(String attributeName) {
        // Unknown names are ignored. Size shrinks by the same 2 bytes per character that
        // addAttribute added.
        Attribute attribute = getAttribute(attributeName);
        if (attribute != null) {
            this.attributes.remove(attribute);
            this.size -= 2 * attribute.toString().length();
        }
    }


    /**
     * Return number of attributes.
     *
     * @return number of attributes in result
     */
    public int getNbrAttributes() {
        return attributes.size();
    }

    /**
     * Return backend name.
     *
     * @return the backend name
     */
    public final String getBackendName() {
        return backendName;
    }

    /**
     * Get all attributes.
     *
     * @return an enumeration of the attributes
     */
    public final Enumeration getAttributes() {
        return attributes.elements();
    }

    /**
     * Get one attribute referred to by its name.
     *
     * @param aName attribute name
     * @return the attribute with the given name or null if not found
     */
    public final Attribute getAttribute(String aName) {

        // Linear search returning the first attribute with the given name, or null for an unknown
        // name.
        int nbr = attributes.size();

        Attribute attr;

        for (int i = 0; i < nbr; i++) {
            attr = (Attribute) attributes.elementAt(i);
            if (attr.getName().equals(aName)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Validate conditions for this result.
     *
     * @param misc         object that can perform regex operations
     * @param matchAll       one of the attributes have to match, or all ?
     * @param clauses        list of conditions to apply
     * @param includeTrusted takes trusted attributes into account if true
     * @return true if all conditions are met
     */
    public final boolean validate(
        SafirEval misc,
        boolean matchAll,
        Enumeration clauses,
        boolean includeTrusted)
        throws DataException {

        // Without a domain or backend info, the result fails validation instead of throwing.
        Domain domain = lookupDomain();

        if (domain == null) {
            return false;
        }
        BackendInfo backendInfo = domain.getBackendInfo();
        if (backendInfo == null) {
            return false;
        }
        return validate(
            misc,
            matchAll,
            clauses,
            includeTrusted,
            backendInfo.getTrustedList());

    }

    /**
     * Validate conditions for this result.
     *
     * @param misc         object that can perform regex operations
     * @param matchAll       one of the attributes have to match, or all ?
     * @param clauses        list of conditions to apply
     * @param includeTrusted takes trusted attributes into account if true
     * @param trusted        the list of the trusted attributes
     * @return true if all conditions are met
     */
    public final boolean validate(
        SafirEval misc,
        boolean matchAll,
        Enumeration clauses,
        boolean includeTrusted,
        String trusted)
        throws DataException {

        Attribute atr;
        String cleanName;
        boolean ok;

        String enclosedTrusted;
        // Trusted names form a comma-separated list, with "none" meaning empty. Enclosing the list
        // in commas lets indexOf match whole names only: "title,author" becomes ",title,author,"
        // and ",auth," is not found.
        if (trusted != null && !trusted.equals("none")) {
            enclosedTrusted = ",".concat(trusted).concat(",");
        } else {
            enclosedTrusted = "";
        }

        // A null or empty clause list falls through to the exception at the end.
        if ((clauses != null) && clauses.hasMoreElements()) {

            Constraint clause;
            // All mode: every checked clause must match, and a clause naming a missing attribute
            // fails the result.
            if (matchAll) {
                while (clauses.hasMoreElements()) {
                    clause = (Constraint) clauses.nextElement();
                    cleanName = clause.getName();
                    // Clauses on trusted attributes are skipped unless includeTrusted is set.
                    if (includeTrusted
                        || enclosedTrusted.indexOf("," + cleanName + ",")
                            == -1) {

                        if (!cleanName.equals(DataConstants.FULLTEXT_ATTR_NAME)) {
                            atr = getAttribute(cleanName);
                            if (atr == null) {
                                return false;
                            }
    
                            ok =
                                this.matches(
                                    misc,
                                    atr.getValue(),
                                    clause.toEval());
                            if (!ok) {
                                return false;
                            }
                        } else {
                            // The compact string covers every attribute except the source, trusted
                            // ones included. The fulltext clause is therefore skipped when trusted
                            // attributes are excluded and the list is not empty.
                            if (!includeTrusted && enclosedTrusted.length() > 0) {
                                continue;                                
                            }
                            ok = matches(misc, toCompactString(), clause.toEval());
                            if (!ok) {
                                return false;
                            }
    
                        }
                    }
                }

                // no clauses remaining? validated !
                return true;

            } else {
                // Any mode: the first matching clause validates the result, and clauses naming
                // missing attributes are passed over.
                while (clauses.hasMoreElements()) {
                    clause = (Constraint) clauses.nextElement();
                    cleanName = clause.getName();
                    if (includeTrusted
                        || enclosedTrusted.indexOf("," + cleanName + ",")
                            == -1) {

                        if (!cleanName.equals(DataConstants.FULLTEXT_ATTR_NAME)) {
                            atr = getAttribute(cleanName);
                            if (atr == null) {
                                continue;
                            }
    
                            ok =
                                this.matches(
                                    misc,
                                    atr.getValue(),
                                    clause.toEval());
                            if (ok) {
                                return true;
                            }
                        } else {
                            // Here the fulltext clause counts as satisfied when trusted attributes
                            // are excluded and the trusted list is not empty.
                            if (!includeTrusted && enclosedTrusted.length() > 0) {
                                return true;                                
                            }
                            ok = matches(misc, toCompactString(), clause.toEval());
                            if (ok) {
                                return true;
                            }
                        }
                    } else {
                        // A clause on an excluded trusted attribute counts as satisfied and ends
                        // the loop with true.
                        return true;
                    }
                }
                // none left matching?
                return false;
            }
        }
        throw new DataException(
            "Unable to filter a result against an empty list of constraints");
    }

    /**
     * The Result should now be marked as read.
     */
    public final void mark() {
        marked = true;
    }

    /**
     * The Resul should now be marked as unread.
     */
    public final void unmark() {
        marked = false;
    }

    /**
     * Tells if the result is read or not.
     *
     * @return true if the result is marked
     */
    public final boolean isMarked() {
        return marked;
    }

    /**
     * Set result status.
     *
     * @param status result status among
     *               <code>OLD, NEW, MODIFIED</code>
     */
    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Get result status.
     *
     * @return result status, one of <code>OLD, NEW, MODIFIED</code>
     */
    public final int getStatus() {
        return status;
    }

    /**
     * Get sequence number.
     *
     * @return int result sequence number
     */
    public final int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * String view of the result with every attribute enclosed
     * in brackets.
     *
     * @return String
     */
    public final String toString() {

        // Example output for attributes x and y: "[x] [y] ", with a trailing space.
        StringBuffer sb = new StringBuffer();

        Attribute attr;
        for (Enumeration attrs = attributes.elements();
            attrs.hasMoreElements();
            ) {
            attr = (Attribute) attrs.nextElement();
            sb.append("[");
            sb.append(attr.toString());
            sb.append("] ");
        }

        return sb.toString();

    }

    /**
     * Retrieve the compact form of the result as a String.
     * Used for query result matching against the fulltext attribute.
     * Contrary to <code>toString()</code>, only the attribute values
     * are written, without brackets and without the source attribute.
     *
     * @return compact representation of result as String
     */
    public final String toCompactString() {

        // Example output for values a and b: "a b ", each value followed by one space.
        StringBuffer sb = new StringBuffer();

        Attribute attr;
        for (Enumeration attrs = attributes.elements();
            attrs.hasMoreElements();
            ) {
            attr = (Attribute) attrs.nextElement();
            if ( attr.getName().equals( DataConstants.SOURCE_ATTRIBUTE_LABEL)) {
                continue;
            }
            sb.append(attr.getValue());
            sb.append(" ");
        }

        return sb.toString();

    }

    /**
     * Get size.
     *
     * @return int size of the result considered as as an object (bytes)
     */
    public final int getSize() {
        return size;
    }

    /**
     * Sets sequence number.
     *
     * @param snbr result sequence number
     */
    public final void setSequenceNumber(int snbr) {
        this.sequenceNumber = snbr;
    }

    /**
     * Clone the current result (keeping or not the read flag)
     * and returning a new result.
     *
     * @return newly created clone
     */
    protected Object clone() throws CloneNotSupportedException {

        // The copy is built by DataFactory. The source attribute is skipped here, and the existing
        // attribute objects are passed on to the copy.
        EditableResult result = DataFactory.createResult(backendName);
        Attribute attr;
        for (Enumeration attrs = attributes.elements();
            attrs.hasMoreElements();
            ) {

            attr = (Attribute) attrs.nextElement();
            try {
                if (!attr.getName().equals(DataConstants.SOURCE_ATTRIBUTE_LABEL)) {
                    result.addAttribute(attr);
                }
            } catch (DataException e) {
                // A duplicate-name failure surfaces as CloneNotSupportedException.
                throw new CloneNotSupportedException(e.toString());
            }
        }
        if (this.isMarked()) {
            result.mark();
        }
        result.setStatus(getStatus());
        result.setSequenceNumber(this.getSequenceNumber());

        return result;
    }

    /**
     * Serialize to DataOutput.
     *
     * @param out the datastream that will be written to
     * @exception IOException signal that i/o problems occurred.
     */
    public void writeObject(DataOutput out) throws IOException {

        // Layout: sequence number, backend name, marked flag, attribute count, attributes, status.
        // readFields reads the same order.
        out.writeInt(this.sequenceNumber);
        out.writeUTF(this.backendName);
        out.writeBoolean(this.marked);

        // all the attributes now pushed and encoded one by one.
        // the number of attributes is written first so that receiver
        // can construct correctly

        // -1 because we exclude automatically added source attribute
        out.writeInt(attributes.size() - 1);
        Attribute attr;

        for (int i = 0, s = attributes.size(); i < s; i++) {

            attr = (Attribute) attributes.elementAt(i);
            if (!attr.getName().equals(DataConstants.SOURCE_ATTRIBUTE_LABEL)) {
                attr.writeObject(out);
            }

        }

        // Status comes last. readFields reads it only for version 10 and above.
        out.writeInt(this.status);

    }

    /**
     * Deserialize.
     *
     * @param stream the stream from which we are deserializing
     * @param version version number
     * @exception IOException signals that an i/o problem occurred.
     * @exception DataException in case of duplicate attributea 
     */
    private void readFields(DataInput stream, int version)
        throws IOException, DataException {

        this.sequenceNumber = stream.readInt();
        this.backendName = stream.readUTF();
        // The source attribute is recreated before the stored ones are read. A stored attribute
        // with the same name is then dropped as a duplicate.
        this.addAttribute(
            DataFactory.createAttribute(
            DataConstants.SOURCE_ATTRIBUTE_LABEL,
            DomainConfig.extractDisplayName(
                backendName)));

        this.marked = stream.readBoolean();

        int attrNbr = stream.readInt();

        for (int i = 0; i < attrNbr; i++) {
            try {
                addAttribute(new AttributeImpl(stream, version));
            } catch (DataException e) {
                // Duplicates are recognised by addAttribute's message text and skipped. Any other
                // DataException propagates.
                if (!e.getMessage().startsWith("Unable to add twice the same attribute")) {
                    throw e;
                }
            }
        }

        // Streams before version 10 carry no status, and such results load as OLD.
        if (version >= 10) {
            this.status = stream.readInt();
        } else {
            this.status = OLD;
        }
    }

    /**
     * When explicitly using Java serialization, no version number
     * is thus needed to write data.
     *
     * @param out the stream to serialize to
     * @exception IOException thrown in case of I/O problem
     */
    private void writeObject(ObjectOutputStream out) throws IOException {

        writeObject((DataOutput) out);
    }

    /**
     * When explicitly using Java deserialization, reading is done
     * at current version.
     *
     * @param stream the stream containing the serialized result
     * @exception IOException thrown in case of I/O problem
     * @exception ClassNotFoundException thrown if serialized
     *                                   object no more available
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {

        // Java deserialization runs neither this class's constructors nor its field initialisers,
        // so the vector, size, status and sequence number are set up here before reading.
        init();

        try {
            // Reading at version 16 includes the status that writeObject writes last.
            readFields(stream, 16);
        } catch (DataException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Uses only values that equals also compares, so equal results hash alike.
     */
    public int hashCode() {

        int result = 7;

        result =
            31
                * result
                + (null == this.getBackendName()
                    ? 0
                    : this.getBackendName().hashCode());
        result = 31 * result + this.getSize();
        result = 31 * result + this.getNbrAttributes();

        return result;

    }

    /**
     * Equality between 2 ResultImpl.
     * Compares size, backend name and attributes.
     */
    public boolean equals(Object obj) {

    	if (this == obj) return true;
    	if (obj == null) return false;
    	if (!(obj instanceof ResultImpl)) return false;
    	ResultImpl result = (ResultImpl) obj;
    	if (this.getSize() != result.getSize()) return false;
    	if (!this.getBackendName().equals(result.getBackendName())) return false;
    	// Attributes are matched by name, so their order does not matter. Marked flag, status,
    	// sequence number and domain are ignored.
    	if (attributes.size() != result.attributes.size()) return false;
       	for (Enumeration atts = this.getAttributes();
       			atts.hasMoreElements();) {
       		Attribute att = (Attribute) atts.nextElement();
    		Attribute att2 = result.getAttribute(att.getName());
    		if (att2 == null) return false;
    		if (!att.equals(att2)) return false;
       	}
       return true;
    }
    
    /**
     * Checks a value against an expression.
     *
     * @param e the expression evaluator
     * @param value the value to check
     * @param expr the expression to test
     * @return true if matches otherwise false
     */
    private final boolean matches(SafirEval e, String value, String expr) {
        return e.validate(value, expr);
    }

    /**
     * Retrieve domain associated with this result.
     */
    private Domain lookupDomain() {
        // The domain is looked up once and cached, and a null lookup is retried on the next call.
        // Serialization does not write this field.
        if (domain == null) {
            domain = DomainConfig.getConfig(0L).getDomain(backendName);
        }
        return domain;
    }

}
