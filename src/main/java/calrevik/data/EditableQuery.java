package calrevik.data;

import java.util.Vector;

/**
 * Extension of the <code>Query</code> interface with editing methods.
 * 
 * @see Query
 */
public interface EditableQuery extends Query {

	/**
	 * The user-displayed name of the query.
	 */
	public void setName(String name);

	/**
	 * The domain on which this query will operate.
	 */
	public void setDomain(Domain newDomain);

	/**
	 * Add a <code>Constraint</code> to the current query definition. The
	 * constraints are combined either with AND or OR depending upon the
	 * <em>boolean connector</em>.
	 * 
	 * @see #setConnector
	 */
	public void addConstraint(Constraint constraint) throws DataException;

	/**
	 * Deletes a <code>Constraint</code>, identified by its name, from the
	 * current query definition.
	 */
	public void delConstraint(String constraintName);

	/**
	 * Deletes a <code>Constraint</code> from the current query definition.
	 */
	public void delConstraint(Constraint constraint);

	/**
	 * Deletes all <code>Constraint</code>s from the current query definition.
	 */
	public void clearConstraints();

	/**
	 * Specifies how multiple constraints are combined. If the connector is set
	 * to <code>true</code>, the constraints are logically combined with
	 * <code>AND</code>. If the connector is <code>false</code>, the
	 * constraints are combined with <code>OR</code>.
	 */
	public void setConnector(boolean connector);

	// ==========================================================================

	/**
	 * Specifies the <em>filtering level</em> of the query.
	 */
	public void setFilteringLevel(int level) throws DataException;

	/**
	 * Set the maximal number of the results per query that should be kept for
	 * a scheduled query.
	 */
	public void setScheduledQueryMaximumResultNumber(int maxNbrResults);

	/**
	 * Sets the filter properties of the query.
	 */
	public void setFilterProperties(boolean defaultFilterProperties,
			int filterLevel);

	// =================================================================================
	/**
	 * For update (scheduled query) notification: add results
	 */
	public int addResults(Vector results) throws DataException;
}
