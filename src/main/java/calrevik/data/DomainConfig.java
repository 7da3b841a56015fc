package calrevik.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import calrevik.util.GlobalConfig;

/**
 * A domain configuration: the domains and backends of one domain tree, with
 * their backend infos and per-locale domain infos.
 * <p>
 * The configurations are registered by id: 0 is the server's tree, and
 * -4611686018427387904 the transient configuration holding ad-hoc domains.
 * Other ids are client-side configurations (one per session, or allocated by
 * <code>newConfig()</code>). A configuration read from a stream registers
 * itself under its id.
 * 
 * @see Domain
 */
public class DomainConfig implements Serializable {

	static final long serialVersionUID = 123L;

	// The id of the configuration used for ad-hoc domains
	private static final long TRANSIENT_CONFIG_ID = -4611686018427387904L;

	// Registered configurations, indexed by their id
	private static Hashtable configs = new Hashtable();

	// Last id allocated by newConfig()
	private static long lastNewId = TRANSIENT_CONFIG_ID;

	private transient long id;

	// True for a configuration created on the client side for a client
	private transient boolean clientSide;

	private transient boolean modifiable;

	// Domains indexed by internal name, and their names in creation order
	private transient Hashtable domains;
	private transient Vector domainNames;

	// BackendInfo objects indexed by backend name
	private transient Hashtable backendInfos;

	// Tables of DomainInfoImpl indexed by locale, indexed by domain name
	private transient Hashtable domainInfos;

	private transient Domain rootDomain;
	private transient Domain defaultDomain;

	protected DomainConfig(long id) {
		this.id = id;
		this.clientSide = GlobalConfig.isRunningOnClientSide() && id != 0L
				&& id != TRANSIENT_CONFIG_ID;
		initTables();
	}

	// ---------------- Registry

	/**
	 * Returns the configuration with the given id, creating and registering
	 * an empty one if none is registered.
	 */
	public static synchronized DomainConfig getConfig(long id) {
		final Long key = new Long(id);
		DomainConfig config = (DomainConfig) configs.get(key);
		if (config == null) {
			config = new DomainConfig(id);
			configs.put(key, config);
		}
		return config;
	}

	/**
	 * Creates and registers a configuration under a new id.
	 */
	public static synchronized DomainConfig newConfig() {
		do {
			++lastNewId;
		} while (configs.containsKey(new Long(lastNewId)) || lastNewId == 0L);
		return getConfig(lastNewId);
	}

	public static synchronized void unregisterConfig(long id) {
		configs.remove(new Long(id));
	}

	/**
	 * Drops the transient configurations, i.e. all those that are neither
	 * the server's nor a client's.
	 */
	public static synchronized void resetTransientDomainConfigs() {
		final Vector keys = new Vector(configs.keySet());
		for (int i = 0; i < keys.size(); ++i) {
			final DomainConfig config = (DomainConfig) configs.get(keys
					.elementAt(i));
			if (!config.isServerSideConfig() && !config.isClientSideConfig())
				configs.remove(keys.elementAt(i));
		}
	}

	/**
	 * Returns the last slash-separated component of a backend name or URL.
	 */
	public static String extractDisplayName(String name) {
		if (name == null)
			return "";
		String trimmed = name;
		while (trimmed.endsWith("/") && trimmed.length() > 1)
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	// ---------------- Domains

	public boolean isServerSideConfig() {
		return id == 0L;
	}

	public boolean isClientSideConfig() {
		return clientSide;
	}

	/**
	 * Creates a composite domain in this configuration.
	 */
	public EditableDomain createNewDomain(String internalName) {
		final DomainImpl domain = new DomainImpl(internalName, id, false);
		register(domain);
		return domain;
	}

	/**
	 * Creates a backend in this configuration.
	 */
	public Domain createNewBackend(String internalName, BackendInfo info) {
		final DomainImpl backend = new DomainImpl(internalName, id, true);
		register(backend);
		if (info != null)
			backendInfos.put(internalName, info);
		return backend;
	}

	/**
	 * @return the domain or backend with this internal name, or null.
	 */
	public Domain getDomain(String internalName) {
		if (internalName == null)
			return null;
		return (Domain) domains.get(internalName);
	}

	/**
	 * Returns the root of the tree; an empty root domain is created when
	 * none was set.
	 */
	public synchronized Domain getRootDomain() {
		if (rootDomain == null)
			rootDomain = createNewDomain(DataConstants.ROOT_DOMAIN_NAME);
		return rootDomain;
	}

	/**
	 * Returns the default domain, or the root when no default was set.
	 */
	public Domain getDefaultDomain() {
		if (defaultDomain == null)
			return getRootDomain();
		return defaultDomain;
	}

	public void setRootDomain(Domain domain) throws DataException {
		checkSettable(domain);
		rootDomain = domain;
	}

	public void setDefaultDomain(Domain domain) throws DataException {
		checkSettable(domain);
		defaultDomain = domain;
	}

	/**
	 * Freezes this configuration and all its domains.
	 */
	public void makeUnmodifiable() {
		modifiable = false;
		for (final Enumeration e = domains.elements(); e.hasMoreElements();)
			((EditableDomain) e.nextElement()).makeUnmodifiable();
	}

	// ---------------- Backend and domain infos

	public BackendInfo getBackendInfo(String backendName) throws DataException {
		final BackendInfo info = (BackendInfo) backendInfos.get(backendName);
		if (info == null)
			throw new DataException("No backend info for backend ["
					+ backendName + "] in domain configuration " + id);
		return info;
	}

	/**
	 * Replaces the backend infos of the backends named in the map.
	 */
	public void updateBackendInfo(Map infos) {
		for (final Iterator i = infos.entrySet().iterator(); i.hasNext();) {
			final Map.Entry entry = (Map.Entry) i.next();
			if (domains.containsKey(entry.getKey()) && entry.getValue() != null)
				backendInfos.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Returns the domain info of a domain for a locale; it is created empty
	 * the first time, to be filled by the caller.
	 */
	public synchronized DomainInfo getDomainInfo(String internalName,
			Locale locale) throws DataException {
		final Hashtable infos = getDomainInfos(internalName);
		DomainInfoImpl info = (DomainInfoImpl) infos.get(locale);
		if (info == null) {
			info = new DomainInfoImpl(getDomain(internalName), locale);
			info.setDisplayName("");
			info.setDescription("");
			infos.put(locale, info);
		}
		return info;
	}

	/**
	 * @return the table of the domain infos of a domain, indexed by Locale.
	 */
	public synchronized Hashtable getDomainInfos(String internalName)
			throws DataException {
		if (getDomain(internalName) == null)
			throw new DataException("Unknown domain [" + internalName
					+ "] in domain configuration " + id);
		Hashtable infos = (Hashtable) domainInfos.get(internalName);
		if (infos == null) {
			infos = new Hashtable(5);
			domainInfos.put(internalName, infos);
		}
		return infos;
	}

	// ---------------- Implementation

	private synchronized void register(Domain domain) {
		final String name = domain.getInternalName();
		if (!domains.containsKey(name))
			domainNames.addElement(name);
		domains.put(name, domain);
		domainInfos.remove(name);
	}

	private void checkSettable(Domain domain) throws DataException {
		if (!modifiable)
			throw new DataException("The domain configuration " + id
					+ " can not be modified");
		if (domain == null)
			throw new DataException("Null domain argument");
	}

	private void initTables() {
		modifiable = true;
		domains = new Hashtable(50);
		domainNames = new Vector(50);
		backendInfos = new Hashtable(50);
		domainInfos = new Hashtable(50);
	}

	// ---------------- Serialization

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Serialization format version
		out.writeInt(16);
		out.writeLong(id);
		out.writeBoolean(modifiable);
		// 1. The domains, backends with their backend info
		out.writeInt(domainNames.size());
		for (int i = 0; i < domainNames.size(); ++i) {
			final String name = (String) domainNames.elementAt(i);
			final Domain domain = getDomain(name);
			out.writeUTF(name);
			out.writeBoolean(domain.isBackend());
			if (domain.isBackend()) {
				final BackendInfo info = (BackendInfo) backendInfos.get(name);
				out.writeBoolean(info != null);
				if (info != null)
					new BackendInfoImpl(info).writeFields(out);
			}
		}
		// 2. The tree structure
		for (int i = 0; i < domainNames.size(); ++i) {
			final Domain domain = getDomain((String) domainNames.elementAt(i));
			out.writeInt(domain.getSubDomainsCount());
			for (final Enumeration e = domain.getSubDomains(); e
					.hasMoreElements();)
				out.writeUTF(((Domain) e.nextElement()).getInternalName());
		}
		out.writeUTF(rootDomain == null ? "" : rootDomain.getInternalName());
		out.writeUTF(defaultDomain == null ? "" : defaultDomain
				.getInternalName());
		// 3. The domain infos
		out.writeInt(domainInfos.size());
		for (final Enumeration names = domainInfos.keys(); names
				.hasMoreElements();) {
			final String name = (String) names.nextElement();
			final Hashtable infos = (Hashtable) domainInfos.get(name);
			out.writeUTF(name);
			out.writeInt(infos.size());
			for (final Enumeration locales = infos.keys(); locales
					.hasMoreElements();) {
				final Locale locale = (Locale) locales.nextElement();
				out.writeUTF(locale.getLanguage());
				out.writeUTF(locale.getCountry());
				out.writeUTF(locale.getVariant());
				((DomainInfoImpl) infos.get(locale)).writeTo(out);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException {
		try {
			final int version = in.readInt();
			id = in.readLong();
			clientSide = false;
			initTables();
			final boolean frozen = !in.readBoolean();
			final int count = in.readInt();
			for (int i = 0; i < count; ++i) {
				final String name = in.readUTF();
				if (in.readBoolean())
					createNewBackend(name, in.readBoolean() ? new BackendInfoImpl(
							in, version) : null);
				else
					createNewDomain(name);
			}
			for (int i = 0; i < count; ++i) {
				final EditableDomain domain = (EditableDomain) getDomain((String) domainNames
						.elementAt(i));
				final int subCount = in.readInt();
				for (int j = 0; j < subCount; ++j)
					domain.addSubDomainAt(getDomain(in.readUTF()), j);
			}
			rootDomain = getDomain(in.readUTF());
			defaultDomain = getDomain(in.readUTF());
			final int infoCount = in.readInt();
			for (int i = 0; i < infoCount; ++i) {
				final String name = in.readUTF();
				final Hashtable infos = getDomainInfos(name);
				final int localeCount = in.readInt();
				for (int j = 0; j < localeCount; ++j) {
					final Locale locale = new Locale(in.readUTF(), in
							.readUTF(), in.readUTF());
					infos.put(locale, new DomainInfoImpl(in, version,
							getDomain(name), locale));
				}
			}
			if (frozen)
				makeUnmodifiable();
		} catch (DataException e) {
			throw new IOException(e.toString());
		}
		synchronized (DomainConfig.class) {
			configs.put(new Long(id), this);
		}
	}
}
