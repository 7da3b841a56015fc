package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Properties of a domain, including its "display name", the description of it
 * and the attributes permitted for querying or being displayed.
 * 
 * @see DomainInfo
 */
public class DomainInfoImpl implements DomainInfo, Serializable {

	static final long serialVersionUID = 123L;

	private Domain domain; // The associated domain

	// For composite domains the 2 vectors are computed from the
	// queryable and result attributes of the backends
	protected transient Vector queryableAttributes;

	protected transient Vector resultAttributes;

	private String description;

	private String displayName;

	private Locale locale;

	/**
	 * Read the serialized information and construct the data members.
	 */
	public DomainInfoImpl(final DataInput in, int version, Domain domain,
			Locale loc) throws DataException {
		this(domain, loc);
		try {
			readFrom(in, version);
		} catch (final IOException e) {
			throw new DataException(
					"Impossible to reconstruct serialized domainInfo. Caught"
							+ e);
		}
	}

	// ---

	/**
	 * The user-display name of the domain.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the user-display name of the domain.
	 */
	public void setDisplayName(final String name) {
		this.displayName = name;
	}

	/**
	 * The human-readable description of the domain.
	 */
	public String getDescription() {
		return description;
	}

	// --
	/**
	 * The human-readable description of the domain.
	 */
	public void setDescription(String desc) {
		this.description = desc;
	}

	// ----
	/**
	 * @return an Enumeration(internalAttributeName) of queryable attributes. An
	 *         attribute is queryable if it can be used in a constraint in a
	 *         Query, with a sourceDomain that is this domain
	 */
	public Enumeration getQueryableAttributes() {
		return collectQueryableAttributes().elements();
	}

	/**
	 * @return an Enumeration(internalAttributeName) of result attributes. An
	 *         attribute is a result attribute if it can be present in the
	 *         Attribute list of a Result object, whose sourceDomain is this
	 *         domain
	 */
	public Enumeration getResultAttributes() {
		return collectResultAttributes().elements();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		writeTo(out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		try {
			readFrom(in, 16);
		} catch (DataException e) {
			throw new IOException(e.toString());
		}
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeUTF(description);
		out.writeUTF(displayName);
		boolean isBackend = this.domain.isBackend();
		out.writeBoolean(isBackend);

		if (isBackend) { // Only write attributes for backend
			out.writeInt(queryableAttributes.size());
			for (Enumeration e = this.queryableAttributes.elements(); e
					.hasMoreElements();)
				out.writeUTF((String) e.nextElement());
			out.writeInt(resultAttributes.size());
			for (Enumeration e = this.resultAttributes.elements(); e
					.hasMoreElements();)
				out.writeUTF((String) e.nextElement());
		}
	}

	protected DomainInfoImpl(Domain domain, Locale loc)
	{
		initVectors();
		this.domain = domain;
		this.locale = loc;
	}

	protected void clearAttributes() {
		resultAttributes.removeAllElements();
		queryableAttributes.removeAllElements();
	}

	public void setAttributes(Vector queryableAttributes, Vector resultAttributes) {
		if (domain.isBackend()) {
			this.queryableAttributes = queryableAttributes;
			this.resultAttributes = resultAttributes;
		}
	}

	private void readFrom(final DataInput in, int version) throws IOException,
			DataException {
		initVectors();
		description = in.readUTF();
		displayName = in.readUTF();
		boolean isBackend = in.readBoolean();
		if (isBackend == true) {

			int qA = in.readInt();
			for (int i = 0; i < qA; ++i) {

				String attrName = in.readUTF();
				queryableAttributes.addElement(attrName);
			}

			int rA = in.readInt();
			for (int i = 0; i < rA; ++i) {

				String attrName = in.readUTF();
				resultAttributes.addElement(attrName);
			}
		}
	}

	// ---
	// Collect queryables from the backends if not already known
	private Vector collectQueryableAttributes() {

		if (queryableAttributes.size() == 0) {
			Enumeration backends = domain.getBackends();
			while (backends.hasMoreElements()) {
				Domain backend = (Domain) backends.nextElement();

				// Get attributes for this backend
				Vector backendVector = ((DomainInfoImpl) backend
						.getDomainInfo(locale)).queryableAttributes;
				// Add them if missing in result vector
				addAllMissing(queryableAttributes, backendVector);
			}
		}
		return queryableAttributes;
	}

	// ---
	// Collect result attributes from the backends if not already known
	private Vector collectResultAttributes() {

		if (resultAttributes.size() == 0) {
			Enumeration backends = domain.getBackends();
			while (backends.hasMoreElements()) {
				Domain backend = (Domain) backends.nextElement();
				// Get attributes for this backend
				Vector backendVector = ((DomainInfoImpl) backend
						.getDomainInfo(locale)).resultAttributes;
				// Add them if missing in result vector
				addAllMissing(resultAttributes, backendVector);
			}
		}
		return resultAttributes;
	}

	private static final void addAllMissing(Vector v1, Vector v2) {
		int size = v2.size();
		for (int i = 0; i < size; i++) {
			Object e = v2.elementAt(i);
			if (!v1.contains(e))
				v1.addElement(e);
		}
	}

	private void initVectors() {
		queryableAttributes = new Vector(10);
		resultAttributes = new Vector(10);
	}
}
