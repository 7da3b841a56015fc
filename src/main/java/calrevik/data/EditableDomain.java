package calrevik.data;

/**
 * Extension of the <code>Domain</code> interface with editing methods
 * <code>addSubDomainAt</code> and <code>removeSubDomain</code>
 * 
 * @see Domain
 */
public interface EditableDomain extends Domain {

	/**
	 * (OPTIONAL METHOD) Add a subdomain, at the specified position, to the
	 * domains supported by this Domain.
	 */
	public void addSubDomainAt(Domain domain, int index) throws DataException;

	/**
	 * (OPTIONAL METHOD) Remove the given Domain from the domains supported by
	 * this Domain. This will fail if the Domain that is to be removed is not
	 * currently present.
	 */
	public void removeSubDomain(Domain domain) throws DataException;

	/** Freezes the object: it will become UNMODIFIABLE */
	public void makeUnmodifiable();

	/**
	 * Returns a clone of the domain modifiable. The domain is cloned for the
	 * domain config passed in argument.
	 * 
	 * @param newConfigId
	 *            the domain config id to which the cloned domain should belong
	 *            to.
	 * @return a modifiable clone belonging to the domain config passed in
	 *         argument
	 */
	public EditableDomain getModifiableClone(long newConfigId);
}
