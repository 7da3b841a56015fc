package calrevik.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import calrevik.util.GlobalConfig;
import calrevik.util.ResourceBundle;

/**
 * A domain node within the domain hierarchy. From this object one can navigate
 * the domain subtree, and the object also gives access to the domain info
 * (per-locale domain properties) and, for a backend, to its backend info.
 * 
 * @see DomainInfo
 * @see BackendInfo
 */
public class DomainImpl implements EditableDomain {

	static final long serialVersionUID = 123L;

	// The internal name of the backend or domain
	private String internalName;

	// The id of the domain tree to which this domain belongs.
	private long domainConfigId;

	/**
	 * The domains directly under this domain [immediate subdomains].
	 */
	protected Vector subDomains;

	/**
	 * True indicates this is an actual backend.
	 */
	protected boolean backend;

	/**
	 * True while this object may still be edited; cleared by
	 * makeUnmodifiable().
	 */
	private boolean modifiable;

	/**
	 * Set when this domain was restored from a stream using the default domain
	 * config instead of the one it was serialized with.
	 */
	private boolean usesDefaultConfig;

	/**
	 * True while the subdomains are being restored from a stream.
	 */
	private boolean restoring = false;

	/**
	 * Cached vector of the backends in this subtree; null when it has to be
	 * rebuilt.
	 */
	protected Vector backends;

	// The domain config within which this object lives
	private DomainConfig config;

	// A table of DomainInfo objects, indexed by the locale
	private Hashtable domainInfos;

	// A BackendInfo object, only non-null for those objects
	// that respond yes to isBackend().
	private BackendInfo backendInfo;

	// Domain read by readObject, returned by readResolve
	private Domain transientDeserializedDomain = null;

	/**
	 * Returns the non-delocalized internal name of this domain object. The
	 * name may be hierarchical, with components separated by slashes.
	 */
	public String getInternalName() {
		return internalName;
	}

	protected void setInternalName(String name) {
		this.internalName = name;
	}

	/**
	 * Shortcut to calling getInternalName
	 */
	public String getName() {
		return getInternalName();
	}

	/**
	 * Returns the display name of the domain in the specified locale. If no
	 * display name is set, returns the last component of the internal name.
	 */
	public String getDisplayName(final Locale locale) {
		final DomainInfo d = getDomainInfo(locale);
		if (d != null) {
			String name = d.getDisplayName();
			// Falls back to the last path component when the display name is null or blank; for
			// example "a/b/c" gives "c". With no DomainInfo at all, the full internal name is
			// returned.
			if (name == null || name.trim().length() == 0) {
				// Report the domain-only part
				name = getInternalName();
				if (name.lastIndexOf("/") != -1)
					return name.substring(name.lastIndexOf("/") + 1);
				return name;
			} else
				return name;
		}
		return getInternalName();
	}

	@Override
	public String toString() {
		return getInternalName();
	}

	// ------------------Access to DomainInfo objects

	/**
	 * Returns the matching domainInfo for this locale, fetching it from the
	 * domain config and caching it if needed. Returns null if none is
	 * available.
	 */
	public DomainInfo getDomainInfo(final Locale locale) {
		DomainInfo ret;

		// The per-locale cache is checked first. On a miss the domain config is asked and its
		// answer is kept, so later calls reuse that entry. On DataException nothing is cached and
		// null is returned.
		ret = (DomainInfo) domainInfos.get(locale);
		if (domainInfos.size() == 0 || ret == null) {
			try {
				ret = getDomainConfig().getDomainInfo(internalName, locale);
			} catch (final DataException e) {
				if (this.domainConfigId == -4611686018427387904L) {
					return null;
				}
				return null;
			}
			domainInfos.put(locale, ret);
		}
		return ret;
	}

	public Locale[] listDomainInfoLocales() {
		final Hashtable h;
		try {
			// A failed config lookup yields null rather than an empty array.
			h = getDomainConfig().getDomainInfos(internalName);
		} catch (final DataException e) {
			return null;
		}
		final Locale[] l = new Locale[h.size()];
		int i = 0;
		for (final Enumeration enums = h.keys(); enums.hasMoreElements();) {
			l[i] = (Locale) enums.nextElement();
			++i;
		}
		return l;
	}

	/**
	 * This should be called ONLY on objects where <code>isBackend()</code> is
	 * true.
	 * 
	 * @return the BackendInfo object associated with this backend.
	 * @exception DataException
	 *                is thrown if this method is called on a composite domain.
	 */
	public BackendInfo getBackendInfo() throws DataException {
		if (!isBackend())
			throw new DataException(
					"BackendInfo requested for a composite Domain object");

		// Fetched from the config once and then kept for the life of this object.
		if (backendInfo == null) {
			backendInfo = getDomainConfig().getBackendInfo(internalName);
		}
		return backendInfo;
	}

	// --------------- Domain Tree navigation

	/**
	 * @return an enumeration of subdomain objects, directly under this domain.
	 */
	public Enumeration getSubDomains() {
		return subDomains.elements();
	}

	public int getSubDomainsCount() {
		return subDomains.size();
	}

	/**
	 * @return this domain if its internal name is the given one, otherwise the
	 *         domain with that internal name in this subtree, or null.
	 */
	public Domain getSubDomainFromName(final String name) {
		// Depth-first search; when several subdomains share a name, the first one in subdomain
		// order wins.
		if (name.equals(this.getInternalName()))
			return this;
		else
			return findSubDomain(name, this);
	}

	/**
	 * @return true iff this domain is a concrete backend.
	 */
	public boolean isBackend() {
		return backend;
	}

	/**
	 * @return true iff this domain not a backend and has no subdomains i.e. a
	 *         void domain
	 */
	public boolean isEmpty() {
		return (subDomains.size() == 0 && !isBackend());
	}

	/**
	 * @return enumeration of backends in the subtree, inclusing this domain for
	 *         the case where this is a backend.
	 */
	public Enumeration getBackends() {
		return getBackendVector().elements();
	}

	public int getNbrBackends() {
		if (backends == null)
			refreshBackends();
		return backends.size();
	}

	// --------------- Extra stuff for editable domain

	/**
	 * Checks if this domain contains the a given backend, accessible in this
	 * domain subtree, directly or indirectly
	 * 
	 * @param d
	 *            the domain to search for
	 */
	public boolean includesBackend(final Domain d) {
		// Escape path for the case of being fed a simple Domain object
		if (d != null && !d.isBackend())
			return false;

		// Backends are matched by reference, so an equal but distinct Domain instance is not
		// found.
		if (backends == null)
			refreshBackends();
		for (int i = 0; i < backends.size(); ++i)
			if (backends.elementAt(i) == d)
				return true;
		return false;
	}

	/**
	 * Checks if this domain contains the backend with the given internal name,
	 * as looked up in this domain's config.
	 * 
	 * @param domainInternalName
	 * @return true if the backend is in this domain subtree
	 */
	public boolean includesBackend(final String domainInternalName) {
		return this.includesBackend(getDomainConfig().getDomain(
				domainInternalName));
	}

	public long getDomainConfigId() {
		return domainConfigId;
	}

	public DomainConfig getDomainConfig() {
		if (config == null)
			config = DomainConfig.getConfig(domainConfigId);
		return config;
	}

	public void addSubDomainAt(final Domain d, final int position)
			throws DataException {
		checkModifiable();
		// Duplicates are detected with equals. The position must lie in 0..size, otherwise
		// insertElementAt throws ArrayIndexOutOfBoundsException.
		if (d == null)
			throw new DataException("Null subdomain argument");
		else if (subDomains.contains(d))
			throw new DataException(
					"Impossible to add requested subdomain: it's already added");

		subDomains.insertElementAt(d, position);

		// Emptied attribute lists are recollected on next access, so they then include the new
		// subdomain's backends.
		clearDomainInfoCaches();

		// The backend cache is patched only if it was already built; otherwise it is built lazily
		// with the new subdomain included.
		if (backends != null) {
			final Enumeration e = d.getBackends();
			while (e.hasMoreElements()) {
				final Domain backend = (Domain) e.nextElement();
				if (!backends.contains(backend))
					backends.addElement(backend);
			}
		}
	}

	public void removeSubDomain(final Domain d) throws DataException {
		checkModifiable();
		if (!subDomains.contains(d))
			throw new DataException(
					"Impossible to remove requested subdomain: it's not present");

		subDomains.removeElement(d);

		clearDomainInfoCaches();
		// The cache is dropped rather than pruned, because a removed backend may still be reached
		// through another subdomain.
		if (backends != null)
			backends = null;
	}

	private void checkModifiable() throws DataException {
		if (!modifiable)
			throw new DataException(
					"This object can not be modified. Check the API to get a modifiable clone");
	}

	public void makeUnmodifiable() {
		modifiable = false;
	}

	public EditableDomain getModifiableClone(final long newConfigId) {
		// A backend is returned as itself, not copied, so it stays unmodifiable if it was frozen.
		if (this.isBackend())
			return this;
		else {
			final DomainImpl cloned = (DomainImpl) DomainConfig.getConfig(
					newConfigId).createNewDomain(this.internalName);
			// Shallow copy: the vectors are new but the subdomain objects are shared with this
			// domain.
			cloned.subDomains = (Vector) this.subDomains.clone();
			if (this.backends != null)
				cloned.backends = (Vector) this.backends.clone();
			return cloned;
		}
	}

	/**
	 * Constructor used within the Domain factory, later used within the
	 * DomainConfig.createNewDomain(...) method
	 * 
	 * @param domainConfigId
	 *            is the id of the config with which the Domain object is
	 *            associated .
	 */
	protected DomainImpl(final String internalName, final long domainConfigId,
			boolean isBackend) {
		// initCollections resets backend to false, so it must run before the flag is assigned.
		initCollections();
		this.internalName = internalName;
		this.domainConfigId = domainConfigId;
		this.backend = isBackend;
	}

	/**
	 * Conditionally regenerates the list of backends.
	 * 
	 * @return the vector of backends, with any re-gen done if needed. The
	 *         caller should never write to the vector it gets, and should never
	 *         retain a reference to the returned vector.
	 */
	protected Vector getBackendVector() {

		if (backends == null)
			refreshBackends();

		return backends;
	}

	/**
	 * Checks if the domain object given in argument, is present somehow in this
	 * domain subtree, given by this instance
	 * 
	 * @return true if the requested Domain is found in the subtree
	 */
	protected boolean containsDomain(final Domain d) {

		// Directly present in subtree
		for (final Enumeration simple = subDomains.elements(); simple
				.hasMoreElements();)
			if (((Domain) simple.nextElement()).equals(d))
				return true;

		// Check on the subdomains inner Domain objects...
		for (final Enumeration e = subDomains.elements(); e.hasMoreElements();) {
			// The cast requires every subdomain to be a DomainImpl.
			if (((DomainImpl) e.nextElement()).containsDomain(d)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------
	// Implementation stuff: the vital methods for the data type.

	/**
	 * Tests for object value equality. Equality requires that we recursively
	 * check the structure of the tree.
	 */
	@Override
	public boolean equals(Object o) {
		return equalsDomain(o, false);
	}

	protected boolean equalsDomain(Object o, boolean forceRecursive) {

		if (this == o) {
			return true;
		} else if (!(o instanceof DomainImpl)) {
			return false;
		}

		Domain dd = (Domain) o;
		DomainImpl otherDom = (DomainImpl) dd;

		if (forceRecursive == false) {
			// Without forceRecursive, two config-0 domains are equal on name alone. If either uses
			// the default config id, names are ignored and only structure is compared. With
			// forceRecursive, names are never compared, only the subtrees.
			if (this.domainConfigId == 0L && otherDom.domainConfigId == 0L) {
				return dd.getInternalName().equals(this.getInternalName());
			} else {
				if (this.domainConfigId != -4611686018427387904L
						&& otherDom.domainConfigId != -4611686018427387904L) {
					if (!this.internalName.equals(otherDom.internalName))
						return false;
				}
			}
		}
		// Same size
		if (this.subDomains.size() != otherDom.subDomains.size())
			return false;

		// Same elements
		for (int i = 0; i < this.subDomains.size(); ++i) {
			boolean found = false;
			Domain one = (Domain) this.subDomains.elementAt(i);
			for (int ii = 0; ii < otherDom.subDomains.size(); ++ii) {
				Domain other = (Domain) otherDom.subDomains.elementAt(ii);

				if (forceRecursive) {
					if (((DomainImpl) one).equalsDomain(other, true)) {
						found = true;
						break;
					}
				} else {
					if (one.equals(other)) {
						found = true;
						break;
					}
				}
			}
			if (found == false)
				return false;
		}
		return true;
	}

	/**
	 * Compare the backend list of current domain against dom.
	 * 
	 * @param dom
	 *            the domain to compare this domain against
	 * 
	 * @return true if both domains have the same number of backends and every
	 *         backend of dom belongs to this domain
	 */
	public boolean hasSameBackends(Domain dom) {
		Enumeration en;
		en = dom.getBackends();

		// Equal counts plus inclusion of every backend of dom by reference give set equality,
		// provided neither list holds duplicates.
		if (dom.getNbrBackends() != this.getNbrBackends())
			return false;

		while (en.hasMoreElements())
			if (!includesBackend((Domain) en.nextElement()))
				return false;
		return true;
	}

	@Override
	protected Object clone() {
		// The clone belongs to the default domain config that readDomain also falls back on.
		return getModifiableClone(-4611686018427387904L);
	}

	@Override
	protected void finalize() {
		if (subDomains != null) {
			subDomains.removeAllElements();
			subDomains = null;
		}
		config = null;

		if (domainInfos != null) {
			domainInfos.clear();
			domainInfos = null;
		}

		backendInfo = null;

		if (backends != null) {
			backends.removeAllElements();
			backends = null;
		}

		return;
	}

	// ----------------------------------------
	// Serialization stuff.

	public void writeDomain(DataOutput out) throws IOException {
		// Format: config id, internal name, byte length of the body (0 for a backend), then the
		// body: subdomain count followed by each subdomain in the same format.
		out.writeLong(domainConfigId);
		// Composite names are translated with getDomainTranslation(false, ...); readDomain applies
		// getDomainTranslation(true, ...) when the body length is non-zero.
		if (ResourceBundle.needsTranslation() && !backend) {
			String backendOriginalInternalName = ResourceBundle
					.getDomainTranslation(false, internalName);
			out.writeUTF(backendOriginalInternalName);
		}

		else
			// If no delocalization, everything is the same
			out.writeUTF(internalName);

		if (backend) {
			out.writeInt(0);
			return;
		}

		// Children are buffered first so that the length prefix is known, which lets readDomain
		// skip a whole subtree.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(500);
		final DataOutputStream tmp = new DataOutputStream(bytes);
		// 1. Subdomains
		int sdSize = subDomains.size();
		// 2. Number of subdomains
		tmp.writeInt(sdSize);
		// 3. Subdomains recursively written
		for (int i = 0; i < sdSize; ++i)
			((DomainImpl) subDomains.elementAt(i)).writeDomain(tmp);

		out.writeInt(bytes.size());
		out.write(bytes.toByteArray(), 0, bytes.size());
	}

	public static Domain readDomain(DataInput in, final int version)
			throws IOException, DataException {
		long domainConfigId;
		// Streams before version 5 carry no config id; 0 is used for them.
		if (version < 5) {
			domainConfigId = 0L;
		} else
			domainConfigId = in.readLong();

		DomainConfig cfg = DomainConfig.getConfig(domainConfigId);
		String internalDomainName = in.readUTF();

		// This is the byte length of the body, not a subdomain count; 0 marks a backend.
		final int subdomainsSize = in.readInt();
		final boolean backendFlag = subdomainsSize == 0 ? false : true;

		if (ResourceBundle.needsTranslation() && backendFlag)
			// Composite domain names were translated when written,
			// so translate them back here.
			internalDomainName = ResourceBundle.getDomainTranslation(true,
					internalDomainName);

		Domain curDom = cfg.getDomain(internalDomainName);

		if (curDom != null) {
			boolean skipThis = false;
			// On the server a known domain is reused only for config id 0; on the client it is
			// reused unless the stream used the default config id. A reused domain's body is
			// skipped unread.
			if (!GlobalConfig.isRunningOnClientSide()) {
				skipThis = (domainConfigId == 0L);
			} else {
				skipThis = (domainConfigId != -4611686018427387904L);
			}

			if (skipThis) {
				// The known domain is used as is; skip its serialized content
				skipSerializedBytes(in, subdomainsSize);
				return curDom;
			}
		}

		// A backend that is not in the domain hierarchy cannot be restored
		if (subdomainsSize == 0) // Backends.
			throw new DataException(
					"Impossible to restore the backend:"
							+ internalDomainName
							+ " that has been removed from the domain hierarchy");

		boolean usesDefaultConfig = false;

		// For a config that is neither client-side nor server-side, the domain is built in the
		// default config. The flag makes the parent take over its backends instead.
		if (!cfg.isClientSideConfig() && !cfg.isServerSideConfig()) {
			// Fall back on the default domain config
			cfg = DomainConfig.getConfig(-4611686018427387904L);
			usesDefaultConfig = true;
		}

		if (version < 5) {
			// Before version 5 an extra string precedes the subdomain count.
			in.readUTF(); // Unused string of older versions
		}

		final int size = in.readInt();

		final DomainImpl curNode = (DomainImpl) cfg
				.createNewDomain(internalDomainName);

		curNode.usesDefaultConfig = usesDefaultConfig;
		curNode.restoring = true;

		for (int i = 0; i < size; ++i) {
			DomainImpl newDomain;
			try {
				newDomain = (DomainImpl) readDomain(in, version);
			} catch (DataException e) {
				// composite domain with invalid elements...
				continue;
			}

			// Subdomains built in the default config are flattened: their backends are added here
			// directly.
			if (newDomain.usesDefaultConfig()) {
				// Add the backends of the subdomain rather than the subdomain
				// itself
				Enumeration e = newDomain.getBackends();
				while (e.hasMoreElements()) {
					Domain backendOfSubdomainRequested = (Domain) e
							.nextElement();
					curNode.addSubDomainAt(backendOfSubdomainRequested, curNode
							.getSubDomainsCount());
				}
			} else {
				curNode
						.addSubDomainAt(newDomain, curNode.getSubDomainsCount());
			}
		}

		// A composite whose children were all dropped is itself reported as unrestorable.
		if (curNode.getSubDomainsCount() == 0)
			throw new DataException(
					"Impossible to restore the domain:"
							+ internalDomainName
							+ ". All its backends have been removed from the domain hierarchy");

		curNode.restoring = false;
		return curNode;
	}

	private static void skipSerializedBytes(DataInput in, int nb)
			throws IOException {
		int countSkipped = 0, retries = 0;
		// skipBytes may skip fewer bytes than asked, so it is retried; after 10 calls it gives up
		// even if progress was made. For example, 1000 bytes at 300 per call take 4 calls.
		while (countSkipped < nb) {
			countSkipped += in.skipBytes(nb - countSkipped);
			if (++retries > 10)
				throw new IOException(
						"Impossible to skip expected remaining serialized domain");
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		DataOutput d = out;
		// Serialization format version
		d.writeInt(16);
		writeDomain(d);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		try {
			DataInput d = in;
			int v = d.readInt();
			transientDeserializedDomain = readDomain(d, v);
		} catch (DataException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Serialization returns the domain built by readDomain, which may be an existing instance from
	 * the config rather than this object.
	 */
	private Object readResolve() throws ObjectStreamException {
		if (transientDeserializedDomain == null)
			throw new InvalidObjectException(
					"Internal error in domainImpl class: readObject did not properly assign transientDeserializedDomain_ member field.");
		return transientDeserializedDomain;
	}

	// --------------------------------------------

	// Rebuilds the cached vector of backends of this subtree.
	private synchronized void refreshBackends() {

		// Synchronized so that concurrent rebuilds do not interleave on the shared vector.
		// Backends keep subdomain order and are deduplicated with equals.
		if (backends == null)
			backends = new Vector();
		else
			backends.removeAllElements();

		if (this.isBackend())
			backends.addElement(this);
		else {
			for (Enumeration e1 = subDomains.elements(); e1.hasMoreElements();) {
				final Domain domain = (Domain) e1.nextElement();

				for (Enumeration e2 = domain.getBackends(); e2
						.hasMoreElements();) {
					final Domain backendtoadd = (Domain) e2.nextElement();

					if (!backends.contains(backendtoadd)) {
						backends.addElement(backendtoadd);
					}
				}
			}
		}
	}

	private boolean usesDefaultConfig() {
		return usesDefaultConfig;
	}

	private void initCollections() {
		subDomains = new Vector(5);
		domainInfos = new Hashtable(5);
		backend = false;
		modifiable = true;
		usesDefaultConfig = false;
	}

	/**
	 * Clears the attribute information of the cached DomainInfo instances.
	 */
	protected void clearDomainInfoCaches() {
		// The cast requires every cached info to be a DomainInfoImpl. The entries stay cached;
		// only their attribute lists are emptied.
		if (domainInfos.size() > 0)
			for (final Enumeration dInfos = domainInfos.keys(); dInfos
					.hasMoreElements();) {
				final Locale nextLocale = (Locale) dInfos.nextElement();
				((DomainInfoImpl) domainInfos.get(nextLocale))
						.clearAttributes();
			}
	}

	private Domain findSubDomain(final String name, final Domain dom) {
		final Enumeration e = dom.getSubDomains();
		while (e.hasMoreElements()) {
			final Domain nextDom = ((Domain) e.nextElement());
			if (name.equals(nextDom.getInternalName()))
				return nextDom;
			final Domain found = this.findSubDomain(name, nextDom);
			if (found != null)
				return found;
		}
		return null;
	}
}
