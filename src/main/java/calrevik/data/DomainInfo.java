package calrevik.data;

import java.util.Enumeration;

/**
 * Properties of a domain, including its "display name".
 */
public interface DomainInfo {

	/**
	 * The user-display name of the domain.
	 */
	public String getDisplayName();

	/**
	 * Sets the user-display name of the domain.
	 */
	public void setDisplayName(String displayName);

	/**
	 * The human-readable description of the domain.
	 */
	public String getDescription();

	/**
	 * The human-readable description of the domain.
	 */
	public void setDescription(String description);

	/**
	 * @return an Enumeration(internalAttributeName) of queryable attributes. An
	 *         attribute is queryable if it can be used in a constraint in a
	 *         Query, with a sourceDomain that is this domain
	 */
	public Enumeration getQueryableAttributes();

	/**
	 * @return an Enumeration(internalAttributeName) of result attributes. An
	 *         attribute is a result attribute if it can be present in the
	 *         Attribute list of a Result object, whose sourceDomain is this
	 *         domain
	 */
	public Enumeration getResultAttributes();
}
