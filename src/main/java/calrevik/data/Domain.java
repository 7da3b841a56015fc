package calrevik.data;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;

/**
 * A node of the domain tree: either a composite domain or a concrete backend.
 * The internal name is hierarchical, with components separated by slashes.
 * A domain belongs to one <code>DomainConfig</code>, identified by its id.
 * 
 * @see DomainConfig
 * @see DomainInfo
 * @see BackendInfo
 */
public interface Domain extends Serializable {

	/**
	 * Returns the non-delocalized internal name of this domain object.
	 */
	public String getInternalName();

	/**
	 * Shortcut to calling getInternalName
	 */
	public String getName();

	/**
	 * Returns the display name of the domain in the specified locale.
	 */
	public String getDisplayName(Locale locale);

	/**
	 * Returns the domain info for this locale, or null if none is available.
	 */
	public DomainInfo getDomainInfo(Locale locale);

	/**
	 * Returns the BackendInfo of a backend.
	 * 
	 * @exception DataException
	 *                is thrown if this domain is not a backend.
	 */
	public BackendInfo getBackendInfo() throws DataException;

	/**
	 * @return an enumeration of the subdomains directly under this domain.
	 */
	public Enumeration getSubDomains();

	public int getSubDomainsCount();

	/**
	 * @return this domain or the domain of this subtree with the given
	 *         internal name, or null.
	 */
	public Domain getSubDomainFromName(String name);

	/**
	 * @return true iff this domain is a concrete backend.
	 */
	public boolean isBackend();

	/**
	 * @return enumeration of the backends in the subtree.
	 */
	public Enumeration getBackends();

	public int getNbrBackends();

	/**
	 * @return true if both domains have the same backends.
	 */
	public boolean hasSameBackends(Domain dom);

	/**
	 * @return the id of the domain config to which this domain belongs.
	 */
	public long getDomainConfigId();

	public DomainConfig getDomainConfig();
}
