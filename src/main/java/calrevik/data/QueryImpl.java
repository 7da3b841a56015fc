/*
 * Holds a query's constraints, its domain selection and two result lists: unfilteredResults with
 * every accepted result, and results, the subset whose backend lies in the current domain
 * selection. Results enter through addResultsInternal, which consults a lazily created
 * ResultFilterer and numbers them from nextSequenceNumber. Changing the domain reruns
 * filterResultsAgainstDomain, and filter() validates and scores results against the constraints
 * and can replace both lists. Query state, but not results, is written by writeObject and read
 * back by readFields, which also serves Java serialization and accepts older stream versions.
 */
package calrevik.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import calrevik.client.QueryControlImpl;
import calrevik.client.ResultSorter;
import calrevik.lang.SafirEval;
import calrevik.util.ResourceBundle;

/**
 * Implementation of the Query interface.
 */

public class QueryImpl implements EditableQuery, Serializable {
	static final long serialVersionUID = 123L;

	/**
	 * Starts from the defaults set by initFields (default domain, no constraints, empty results,
	 * AND connector) and only then sets the id.
	 */
	public QueryImpl(long uid) throws DataException {
		initFields();
		this.uid = uid;
	}

	QueryImpl(long uid, String name, Domain domain)
			throws DataException {
		this(uid);
		// A null or empty name keeps the default name; a domain that is null or has no backends is
		// ignored by setDomain.
		if (name != null && name.length() > 0)
			this.name = DataUtility.enforceMaximalLength(name);
		setDomain(domain);
	}

	/**
	 * Copies constraints and settings into a new query with the given id. Results and the sequence
	 * counter are copied only when fullCopy is true, and the name gets a localized copy suffix.
	 */
	public QueryImpl(long uid, Query original, boolean fullCopy)
			throws DataException {
		this(uid);
		if (original == null) {
			throw new DataException(
					"Unable to create a copy of a query, invalid argument [original]");
		}
		String originalName = original.getName();
		if (originalName != null && originalName.length() != 0) {
			name = originalName + "-" + ResourceBundle.getMessage("QueryImpl.Copy");
		} else {
			name = DataConstants.DEFAULT_QUERY_NAME;
		}
		// This check runs after the name is derived, so a non-QueryImpl argument fails here before
		// any private field of it is read.
		if (!(original instanceof QueryImpl))
			throw new DataException("Unable to create a copy of a non-query "
					+ original.toString());
		QueryImpl originalQuery = (QueryImpl) original;
		constraints = copyConstraints(originalQuery.constraints);
		if (fullCopy) {
			unfilteredResults = copyResults(originalQuery.unfilteredResults);
			nextSequenceNumber = originalQuery.nextSequenceNumber;
		}
		connector = original.getConnector();
		// The visible list starts empty even for a full copy; it is rebuilt from the copied
		// unfilteredResults at the end of the constructor.
		results = new Vector(50, 20);
		filterEnabled = originalQuery.filterEnabled;
		filterMaxResults = originalQuery.filterMaxResults;

		// Left null so that getResultFilter builds a new filterer from the copied enable flag and
		// maximum on first use.
		resultFilter = null;
		filteringLevel = originalQuery.filteringLevel;
		optionalProperties = (Hashtable) originalQuery.optionalProperties
				.clone();
		// A selection whose config id equals the one buildDomainFromList passes to
		// DomainConfig.getConfig is replaced by the result of getModifiableClone; any other
		// selection goes to setDomain unchanged.
		if (originalQuery.getDomainSelection().getDomainConfigId() != -4611686018427387904L) {
			setDomain(originalQuery.getDomainSelection());
		} else {
			setDomain(((DomainImpl) originalQuery.getDomainSelection()).getModifiableClone(-4611686018427387904L));
		}
		// With a full copy holding results the sizes differ, because results is still empty, so
		// the copied results are matched against the domain to rebuild the visible list and the
		// filterer state.
		if (unfilteredResults.size() != results.size()) {
			filterResultsAgainstDomain();
		}
	}

	/**
	 * Any IOException while reading is rethrown as a DataException carrying its text; readFields
	 * holds the version-dependent layout.
	 */
	public QueryImpl(DataInput in, int version)
			throws DataException {
		try {
			readFields(in, version);
		} catch (IOException e) {
			throw new DataException(
					"Impossible to reconstruct serialized query. Caught" + e);
		}
	}

	/**
	 * Empties each collection, resets the filterer and drops the references. Afterwards name,
	 * domain, constraints, results and properties are null, so any later call that reads them
	 * throws NullPointerException.
	 */
	public void cleanUp() {
		name = null;
		domainSelection = null;

		if (constraints != null) {
			clearConstraints();
			constraints = null;
		}

		if (unfilteredResults != null) {
			unfilteredResults.removeAllElements();
			unfilteredResults = null;
		}

		if (results != null) {
			results.removeAllElements();
			results = null;
		}

		if (resultFilter != null) {
			resultFilter.reset(null);
			resultFilter = null;
		}

		if (optionalProperties != null) {
			optionalProperties.clear();
			optionalProperties = null;
		}
	}

	/**
	 * Packs a client id and a query index into one long. Example: clientId 2 and queryIndex 7 give
	 * 2 * 2^38 + 7 = 549755813895, from which extractClientUid returns 2 and extractQueryIndex
	 * returns 7.
	 */
	public static long generateId(long clientId, long queryIndex)
			throws DataStateException {
		// Math.abs lets negative client ids through; their bits above bit 38 then carry the sign.
		if (Math.abs(clientId) > CLIENT_ID_MAX) {
			throw new DataStateException("clientId out of bounds: Math.abs("
					+ clientId + ") >= CLIENT_ID_MAX");
		}
		if (queryIndex > QUERY_INDEX_MAX) {
			throw new DataStateException("queryIndex out of bounds: ("
					+ queryIndex + " > QUERY_INDEX_MAX");
		}
		// client id in the high bits, query index in the low 38 bits
		return (clientId << 38) + queryIndex;
	}

	public long getClientUid() {
		return extractClientUid(uid);
	}

	/**
	 * The arithmetic shift keeps the sign, so an id built from clientId -1 and a non-negative
	 * index comes back as -1.
	 */
	public static long extractClientUid(long queryId) {
		return queryId >> 38;
	}

	/**
	 * Masks the low 38 bits, the same width as QUERY_INDEX_MAX.
	 */
	public static long extractQueryIndex(long queryId) {
		return queryId & ((1L << 38) - 1);
	}

	public long getQueryIndex() {
		return extractQueryIndex(uid);
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public final long getUid() {
		return uid;
	}

	/**
	 * A null or empty name is ignored and the current name is kept.
	 */
	public void setName(String name) {
		if (name == null || name.length() == 0)
			return;
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Creates the filterer if needed, using the stored settings, before changing its maximum.
	 */
	public void setScheduledQueryMaximumResultNumber(int nbrOfResults) {
		getResultFilter().setMaxResults(nbrOfResults);
	}

	/**
	 * Stores both settings so that a filterer created later picks them up, and pushes them to the
	 * filterer now, creating it if needed.
	 */
	public void setFilterProperties(boolean filterOn,
			int maximumResultNumber) {
		filterEnabled = filterOn;
		filterMaxResults = maximumResultNumber;
		getResultFilter().setFilterProperties(filterEnabled,
				filterMaxResults);
	}

	/**
	 * A query counts as valid only with a non-zero id, a selection with at least one backend and
	 * at least one constraint.
	 */
	public boolean isValid() {
		return uid != 0 && domainSelection.getNbrBackends() > 0
				&& constraints.size() > 0;
	}

	/**
	 * Constraints are keyed by name: an existing constraint with the same name is removed and the
	 * new one is appended at the end, so a replacement moves to the last position.
	 */
	public void addConstraint(Constraint c) throws DataException {
		if (c == null)
			throw new DataException(
					"Unable to add undefined constraint to a query");
		Constraint old = getConstraint(c.getName());
		if (old != null)
			constraints.removeElement(old);
		constraints.addElement(c);
	}

	/**
	 * Linear search by exact name; returns the first match, or null.
	 */
	public final Constraint getConstraint(String constraintName) {
		Enumeration loop = constraints.elements();
		while (loop.hasMoreElements()) {
			Constraint current = (Constraint) loop.nextElement();
			if (current.getName().equals(constraintName))
				return current;
		}
		return null;
	}

	public void delConstraint(String name) {
		Constraint foundMe = getConstraint(name);
		if (foundMe != null)
			delConstraint(foundMe);
	}

	public void delConstraint(Constraint doMeInstead) {
		constraints.removeElement(doMeInstead);
	}

	public int getNbrConstraints() {
		return constraints.size();
	}

	public final Enumeration getConstraints() {
		return constraints.elements();
	}

	public void clearConstraints() {
		constraints.removeAllElements();
	}

	public void setConnector(boolean connector) {
		this.connector = connector;
	}

	public boolean getConnector() {
		return connector;
	}

	public int getFilteringLevel() {
		return filteringLevel;
	}

	/**
	 * Only levels 0 to 3 are accepted; the stored level is passed to SafirEval in filter().
	 */
	public void setFilteringLevel(int level) throws DataException {
		switch (level) {
			case 0:
			case 1:
			case 2:
			case 3:
				this.filteringLevel = level;
				break;
			default:
				throw new DataException(
						"Unsupported requested filtering level:" + level);
		}
	}

	/**
	 * The name is resolved in the configuration from DomainConfig.getConfig(0L); unlike
	 * setDomain(Domain), an unknown name throws instead of being ignored.
	 */
	public void setDomain(String domain) throws DataException {
		if (domain == null) {
			throw new DataException(
					"Unable to set domain of query, invalid argument [domain=null]");
		}
		Domain domainSelection = DomainConfig.getConfig(0L).getDomain(
						domain);
		if (domainSelection == null) {
			throw new DataException("Unable to set domain of query, domain ["
					+ domain + "] is unknown");
		}
		setDomain(domainSelection);
	}

	/**
	 * Input is a list of Domains, which is assumed to be a selection of
	 * levels one.
	 * 
	 * @see #setDomain(Domain)
	 * @param domains
	 *            java.util.Vector
	 */
	public void setDomain(Vector domains) throws DataException {
		// An empty list throws rather than leaving the selection unchanged; buildDomainFromList
		// checks that each entry is a Domain.
		if (domains == null || domains.size() == 0) {
			throw new DataException("null domains argument");
		}
		setDomain(buildDomainFromList(domains));
	}

	/**
	 * A null selection, or one with no backends, is ignored and the current one is kept. Results
	 * are refiltered only when the backend set changes, so switching to a selection with the same
	 * backends leaves the visible list as it is.
	 */
	public void setDomain(Domain domainSelection) {
		if (domainSelection == null || domainSelection.getNbrBackends() == 0) {
			return;
		}
		Domain originalDomain = this.domainSelection;
		this.domainSelection = domainSelection;
		if (!originalDomain.hasSameBackends(domainSelection)) {
			filterResultsAgainstDomain();
		}
	}

	/**
	 * Apply domain selection on query results. Because we have a previous
	 * selection a subset of it is selected. Thus, pre-existing results could
	 * be evaluated.
	 */
	public void filterResultsAgainstDomain() {
		// With nothing to match, results is left as it is.
		if (unfilteredResults.size() == 0) {
			return;
		}
		// The filterer is reset and then refilled with only the kept results, so its state matches
		// the new visible list.
		getResultFilter().reset(null);
		Vector newResults = new Vector(50, 20);
		Vector usableDomains = (((DomainImpl) domainSelection)
				.getBackendVector());
		Enumeration loop = unfilteredResults.elements();
		while (loop.hasMoreElements()) {
			EditableResult result = (EditableResult) loop.nextElement();
			// Each result's backend is looked up by name in configuration 0; a result whose
			// backend is unknown or outside the selection is dropped from the view but stays in
			// unfilteredResults.
			Domain searchBackEnd = DomainConfig.getConfig(
					0L).getDomain(
					result.getBackendName());
			if (searchBackEnd == null) {
				continue;
			}
			if (usableDomains.indexOf(searchBackEnd) != -1) {
				newResults.addElement(result);
				getResultFilter().addValidResult(result);
			}
		}
		// Results are not renumbered here, so a position in results may no longer equal sequence
		// number minus one; getResultPosition then falls back to a scan.
		results = newResults;
	}

	/**
	 * Return a comma-separated string representation of all selected query
	 * Domains.
	 * 
	 * @see #getDomainName(Locale)
	 */
	public final String getDomainName() {
		return getDomainName(Locale.US);
	}

	/**
	 * Return a comma-separated string representation of all selected query
	 * Domains.
	 * 
	 * @see #getDomainName()
	 */
	public final String getDomainName(Locale locale) {
		// A selection whose config id equals the one used by buildDomainFromList is shown by
		// listing its subdomains, e.g. "A, B"; any other selection uses its own display name.
		if (domainSelection.getDomainConfigId() != -4611686018427387904L) {
			return domainSelection.getDisplayName(locale);
		} else {
			StringBuffer names = new StringBuffer();
			Enumeration loop = domainSelection.getSubDomains();
			while (loop.hasMoreElements()) {
				Domain current = (Domain) loop.nextElement();
				// Listing stops at the first null subdomain.
				if (current == null) {
					break;
				}
				if (names.length() > 0) // append a 'comma' except
					names.append(", "); // for the very first time in
										// the loop
				names.append(current.getDisplayName(locale));
			}
			return names.toString();
		}
	}

	/**
	 * Return a list of the selected backends
	 * 
	 * @return an Enumeration of Domain object.
	 */
	public final Enumeration getDomain() {
		// A single backend is wrapped in a one-element enumeration; otherwise its subdomains are
		// returned.
		if (domainSelection.isBackend()) {
			Vector oneElement = new Vector(1);
			oneElement.addElement(domainSelection);
			return oneElement.elements();
		} else {
			return domainSelection.getSubDomains();
		}
	}

	/**
	 * @return the current domain selection
	 */
	public Domain getDomainSelection() {
		return domainSelection;
	}

	/**
	 * Results pass through ResultFilterer.filter and each gets a fresh sequence number.
	 */
	public int addResults(Vector newResults) throws DataException {
		return addResultsInternal(newResults, false, false);
	}

	/**
	 * Results pass through ResultFilterer.addValidResult; with preserveAttributes true they keep
	 * their own sequence numbers.
	 */
	public int addResults(Vector newResults,
			boolean preserveAttributes) throws DataException {
		return addResultsInternal(newResults, true, preserveAttributes);
	}

	/**
	 * Drops both lists, restarts numbering at 1 and empties the filterer so that the three stay
	 * consistent.
	 */
	public void clearResults() {
		unfilteredResults = new Vector(50, 20);
		nextSequenceNumber = 1;
		results = new Vector(50, 20);
		getResultFilter().reset(null);
	}

	/**
	 * Only results visible under the current domain get status 1; results hidden by the domain
	 * keep their status.
	 */
	public final void resetAllResultsStatus() {
		Enumeration loop = results.elements();
		while (loop.hasMoreElements()) {
			EditableResult current = (EditableResult) loop.nextElement();
			current.setStatus(1);
		}
	}

	public final int getNbrResults() {
		return results.size();
	}

	public final Enumeration getResults() {
		return results.elements();
	}

	/**
	 * Same as getResultAt, but returns null for an out-of-range position instead of throwing.
	 */
	public final Result getResult(int position) {
		Result result = null;
		try {
			result = getResultAt(position);
		} catch (DataException dataE) {
		}
		return result;
	}

	public final Result getResultAt(int position)
			throws DataException {
		if ((position < 0) || (position >= results.size())) {
			throw new DataException("Position (" + position
					+ ") does not correspond to a selected result");
		}
		return (Result) results.elementAt(position);
	}

	public final int getResultPosition(int sequenceNumber)
			throws DataException {
		// Valid sequence numbers run from 1 to nextSequenceNumber - 1; passing this check does not
		// mean the result is still visible.
		if ((sequenceNumber < 1)|| (sequenceNumber >= nextSequenceNumber )) {
			throw new DataException("Sequence number ("
					+ sequenceNumber
					+ ") does not correspond to an existing result");
		}

		// Fast path: while no result has been removed or reordered, sequence n sits at index n-1.
		// Example: with sequences 1 and 3 left after domain filtering, a request for 3 fails this
		// check (3 > size 2), and the scan finds it at index 1.
		if ((sequenceNumber <= results.size())
				&& (((Result) results
						.elementAt(sequenceNumber - 1)).getSequenceNumber() == sequenceNumber)) {
			return sequenceNumber - 1;
		}
		int position = 0;
		Enumeration loop = results.elements();
		while (loop.hasMoreElements()) {
			if (((Result) loop.nextElement()).getSequenceNumber() == sequenceNumber) {
				return position;
			}
			position++;
		}
		throw new DataException(
				"Unable to find a result with sequence number ("
						+ sequenceNumber + ")");
	}

	/**
	 * Validates only the visible results, each against all constraints with the connector, and
	 * gives each accepted result a score attribute from ResultRanker. It throws when there is no
	 * constraint.
	 */
	public final Enumeration filter(boolean updateResults)
			throws DataException {
		if (constraints.size() == 0) {
			throw new DataException(
					"Unable to filter results against an undefined query, please specify at least one constraint");
		}
		SafirEval eval = new SafirEval(getFilteringLevel());
		ResultRanker ranker = new ResultRanker();
		MessageFormat formatter = DataUtility.getScoreFormatter();
		Vector validResults = new Vector(50, 20);
		Enumeration loop = results.elements();
		while (loop.hasMoreElements()) {
			Result current = (Result) loop.nextElement();
			try {
				if (current.validate(eval, connector, getConstraints(),
						true)) {
					DataUtility.addScoreAttribute(current,
							ranker.rank(current, this), formatter);
					validResults.addElement(current);
				}
			} catch (DataException exp) {
				// The first failing validation aborts the whole call before either list is
				// replaced.
				throw new DataException("Unable to verifies result ["
						+ current.toString()
						+ "] against the following constraints ["
						+ this.constraints.toString() + "], caught exception "
						+ exp);
			}
		}
		// Save the filtered results
		if (updateResults) {
			// Both lists are replaced by the accepted results, which also removes results hidden
			// by the domain from unfilteredResults. The accepted results are renumbered from 1 and
			// the filterer is refilled to match.
			unfilteredResults.removeAllElements();
			unfilteredResults = (Vector) validResults.clone();
			//  Update the results view
			results = validResults;
			nextSequenceNumber = 1;
			getResultFilter().reset(null);
			loop = results.elements();
			while (loop.hasMoreElements()) {
				EditableResult current = (EditableResult) loop.nextElement();
				getResultFilter().addValidResult(current);
				current.setSequenceNumber(nextSequenceNumber);
				nextSequenceNumber++;
			}
		}
		return validResults.elements();
	}

	/**
	 * Sorts the visible list in place; sequence numbers stay with their results, so
	 * getResultPosition finds them by scan once the order no longer matches.
	 */
	public void sort(ResultSorter sorter) {
		sorter.sort(this.results);
	}

	/**
	 * Provides a simple String representation of the query.
	 */
	public final String toString() {
		// The format is each constraint in braces, then " => " and the backend internal names,
		// e.g. {c1}{c2} => {b1, b2}.
		StringBuffer line = new StringBuffer();
		Enumeration loop = constraints.elements();
		while (loop.hasMoreElements()) {
			Constraint current = (Constraint) loop.nextElement();
			line.append("{");
			line.append(current.toString());
			line.append("}");
		}
		line.append(" => {");
		boolean firstTime = true;
		loop = domainSelection.getBackends();
		while (loop.hasMoreElements()) {
			Domain source = (Domain) loop.nextElement();
			if (firstTime) {
				firstTime = false;
			} else {
				line.append(", ");
			}
			line.append(source.getInternalName());
		}
		line.append("}");
		return line.toString();
	}

	/**
	 * The field order must match readFields for version 8 and later: uid, name, domain, constraint
	 * count and constraints, connector, filtering level, then the property count and key/value
	 * pairs. Results, filter settings and the sequence counter are not written.
	 */
	public void writeObject(DataOutput out) throws IOException {
		out.writeLong(uid);
		out.writeUTF(name);
		((DomainImpl) domainSelection).writeDomain(out);
		out.writeInt(constraints.size());
		Enumeration loop = constraints.elements();
		while (loop.hasMoreElements()) {
			Constraint current = (Constraint) loop.nextElement();
			current.writeObject(out);
		}
		out.writeBoolean(connector);
		out.writeInt(filteringLevel);
		out.writeInt(optionalProperties.size());
		Enumeration keys = optionalProperties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) optionalProperties.get(key);
			out.writeUTF(key);
			out.writeUTF(value);
		}
	}

	/**
	 * Picks one of three localized messages by result count (0, 1, more), filled with the
	 * localized domain name and the count. It then appends the constraints, joined by the
	 * localized AND or OR word according to the connector.
	 */
	public final String toUser() {
		StringBuffer line;
		String args[] = { getDomainName(ResourceBundle.getLocaleObject()),
				String.valueOf(results.size()) };
		switch (results.size()) {
			case 0: {
				line = new StringBuffer(ResourceBundle.getCompoundMessage(
						"QueryImpl.FindDocument", args)
						+ " ");
				break;
			}
			case 1: {
				line = new StringBuffer(ResourceBundle.getCompoundMessage(
						"QueryImpl.FoundOneDocument", args)
						+ " ");
				break;
			}
			default: {
				line = new StringBuffer(ResourceBundle.getCompoundMessage(
						"QueryImpl.FoundDocuments", args)
						+ " ");
			}
		}
		boolean firstTime = true;
		String connectorText = " "
				+ ResourceBundle.getMessage("QueryImpl.ConnectorAND")
				+ " ";
		if (!getConnector()) {
			connectorText = " "
					+ ResourceBundle.getMessage("QueryImpl.ConnectorOr")
					+ " ";
		}
		Enumeration loop = constraints.elements();
		while (loop.hasMoreElements()) {
			Constraint current = (Constraint) loop.nextElement();
			if (!firstTime) {
				line.append(connectorText);
			} else {
				firstTime = false;
			}
			line.append(current.toString());
		}
		return line.toString();
	}

	/**
	 * Folds the 64-bit uid into an int by xoring its high and low halves; equal queries share a
	 * uid, so they share a hash.
	 */
	public int hashCode() {
		return (int) (uid ^ (uid >> 32));
	}

	/**
	 * Results are not compared. Constraints must be equal in the same order, and properties are
	 * compared by QueryControlImpl.sameHashtableContent.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof QueryImpl))
			return false;
		final QueryImpl query = (QueryImpl) o;
		if (uid != query.getUid())
			return false;
		if (!name.equals(query.getName()))
			return false;
		if (connector != query.getConnector())
			return false;
		if (constraints.size() != query.constraints.size())
			return false;
		if (!domainSelection.equals(query.domainSelection))
			return false;
		for (int i = 0; i < constraints.size(); i++) {
			if (!constraints.elementAt(i).equals(query.constraints.elementAt(i)))
				return false;
		}
		if (!QueryControlImpl.sameHashtableContent(optionalProperties, query.optionalProperties))
			return false;
		return true;
	}

	public String getOptionalProperty(String propertyName) {
		return (String) optionalProperties.get(propertyName);
	}

	/**
	 * A null name or value is ignored, since a Hashtable cannot hold null.
	 */
	public void setOptionalProperty(String propertyName,
			String propertyValue) {
		if (propertyName == null || propertyValue == null)
			return;
		optionalProperties.put(propertyName, propertyValue);
	}

	protected int countFilteredResults() {
		return getResultFilter().getResultCount();
	}

	/**
	 * Formats as [a, b], or as [] when the enumeration is empty; the buffer is created on the
	 * first element.
	 */
	protected String enumerationToString(Enumeration loop) {
		StringBuffer buff = null;
		while (loop.hasMoreElements()) {
			Object o = loop.nextElement();
			if (buff == null) {
				buff = new StringBuffer('[' + o.toString());
			} else {
				buff.append(", ");
				buff.append(o.toString());
			}
		}
		if (buff == null) {
			return "[]";
		}
		buff.append(']');
		return buff.toString();
	}

	/**
	 * Each element must be a non-null EditableResult, or the call throws, and results accepted
	 * before that element stay added. checkForFilter chooses addValidResult over filter, and
	 * preserveSequence keeps incoming sequence numbers. Returns the number of results accepted.
	 */
	protected int addResultsInternal(Vector newResults,
			boolean checkForFilter, boolean preserveSequence)
			throws DataException {
		if (newResults == null) {
			throw new DataException("List of results is null");
		}
		int resultsAdded = 0;
		int filterDecision;
		Enumeration loop = newResults.elements();
		while (loop.hasMoreElements()) {
			Object current = loop.nextElement();
			if (current == null || !(current instanceof EditableResult)) {
				throw new DataException("List of results contains an invalid object ["
						+ current + "]");
			}
			EditableResult result = (EditableResult) current;
			if (checkForFilter) {
				filterDecision = getResultFilter().addValidResult(result);
			} else {
				filterDecision = getResultFilter().filter(result);
			}
			// 2: the filter dropped a previous result in favour of this one,
			// 1: the result is simply added, anything else: ignored
			switch (filterDecision) {
			// The filterer evicted an earlier result in favour of this one; that result is removed
			// from both lists before this one is added.
			case 2:
				EditableResult lastResult = getResultFilter()
						.getRemovedResult();
				unfilteredResults.removeElement(lastResult);
				results.removeElement(lastResult);
				break;
			case 1:
				break;
			default:
				continue;
			}
			resultsAdded++;
			unfilteredResults.addElement(result);
			results.addElement(result);
			if (!preserveSequence) {
				result.setSequenceNumber(nextSequenceNumber);
				nextSequenceNumber++;
			} else {
				// Keeps the counter past the highest preserved number: with the counter at 4, an
				// incoming number 10 makes it 11, while an incoming 2 leaves it at 4.
				nextSequenceNumber = Math.max(nextSequenceNumber, result
						.getSequenceNumber() + 1);
			}
		}
		return resultsAdded;
	}

	private void readFields(DataInput in, int version)
			throws IOException, DataException {
		// Defaults come first, so fields absent from older stream versions keep the values set by
		// initFields.
		initFields();
		if (version >= 8) {
			this.uid = in.readLong();
		} else {
			// older streams packed the client id above a 17-bit query index
			final int rawUid = in.readInt();
			// Example: a raw value of (3 << 17) + 5 = 393221 yields clientId 3 and queryId 5,
			// which generateId then repacks with the 38-bit split.
			final long clientId = rawUid >> 17;
			final long queryId = rawUid & ((1 << 17) - 1);
			try {
				uid = QueryImpl.generateId(clientId, queryId);
			} catch (DataStateException dse) {
				throw new DataException("Unable to restore query in old format: weird values for clientId ["
						+ clientId + "] and queryId [" + queryId + "]");
			}
		}
		name = in.readUTF();
		try {
			// If the stored domain cannot be read, the query falls back to the default domain
			// instead of failing.
			domainSelection = DomainImpl.readDomain(in, version);
		} catch (DataException domainError) {
			System.err
					.println("Impossible to restore domain selection probably because all source have been removed from the system. Setting default domain.");
			setDomain(getDefaultDomain());
		}
		int constraintsLength = in.readInt();
		for (int i = 0; i < constraintsLength; i++) {
			constraints.addElement(new ConstraintImpl(in, version));
		}
		connector = in.readBoolean();
		// The filtering level exists from version 4 and optional properties from version 7; older
		// streams keep the defaults.
		if (version >= 4) {
			setFilteringLevel(in.readInt());
		}
		if (version >= 7) {
			int propertiesLength = in.readInt();
			try {
				// The count comes from the stream, so an oversized value that raises
				// OutOfMemoryError is turned into a DataException.
				optionalProperties = new Hashtable(propertiesLength + 1);
			} catch (OutOfMemoryError memEx) {
				throw new DataException(
						"Problem deserializing property in queries, property count too large="
								+ propertiesLength);
			}
			for (int i = 0; i < propertiesLength; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				optionalProperties.put(key, value);
			}
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObject((DataOutput) out);
	}

	/**
	 * Java serialization reads the layout that writeObject writes, always as version 16, so it
	 * takes the 8-byte uid branch.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		try {
			readFields(in, 16);
		} catch (DataException convert) {
			throw new IOException(convert.toString());
		}
	}

	/**
	 * Each element is cast to ConstraintImpl and cloned; a CloneNotSupportedException aborts the
	 * whole copy.
	 */
	private Vector copyConstraints(Vector original) throws DataException {
		Vector copy = new Vector(original.size());
		Enumeration loop = original.elements();
		while (loop.hasMoreElements()) {
			ConstraintImpl current = (ConstraintImpl) loop.nextElement();
			try {
				copy.addElement(current.clone());
			} catch (CloneNotSupportedException e) {
				throw new DataException(
						"Unable to create a copy of a query (failure to copy a constraint)");
			}
		}
		return copy;
	}

	private Vector copyResults(Vector original)
			throws DataException {
		Vector copy = new Vector(original.size());
		// Holds the source vector's lock so that other synchronized Vector operations cannot
		// change it while it is being enumerated.
		synchronized (original) {
			Enumeration loop = original.elements();
			while (loop.hasMoreElements()) {
				ResultImpl current = (ResultImpl) loop.nextElement();
				try {
					copy.addElement(current.clone());
				} catch (CloneNotSupportedException e) {
					throw new DataException(
							"Unable to create a copy of a query (failure to copy a result)");
				}
			}
		}
		return copy;
	}

	/**
	 * The connector starts true, which toUser renders as AND; filterMaxResults starts at 1, and
	 * the filterer is built on first use.
	 */
	private void initFields() {
		uid = 0;
		name = DataConstants.DEFAULT_QUERY_NAME;
		domainSelection = getDefaultDomain();
		constraints = new Vector(5, 2);
		unfilteredResults = new Vector(50, 20);
		nextSequenceNumber = 1;
		results = new Vector(50, 20);
		connector = true;

		filterEnabled = false;
		filterMaxResults = 1;
		resultFilter = null;
		filteringLevel = 0;
		optionalProperties = new Hashtable(4);
	}

	/**
	 * Builds a temporary domain from the configuration with the list-selection id and adds each
	 * entry at position 0; any entry that is not a Domain throws.
	 */
	private static Domain buildDomainFromList(Vector initList)
			throws DataException {
		EditableDomain newDomain = DomainConfig.getConfig(-4611686018427387904L).createNewDomain(
				"setDomainTmp");
		Enumeration domains = initList.elements();
		while (domains.hasMoreElements()) {
			Object nextCollection = domains.nextElement();
			if (!(nextCollection instanceof Domain)) {
				throw new DataException(
						"Invalid type in vector of Domains objects:"
								+ nextCollection);
			}
			newDomain.addSubDomainAt((Domain) nextCollection, 0);
		}
		return newDomain;
	}

	/**
	 * Created on first use from the current enable flag and maximum; callers go through this
	 * method rather than reading the field directly.
	 */
	private ResultFilterer getResultFilter() {
		if (resultFilter == null) {
			resultFilter = new ResultFilterer(null, 200,
					filterEnabled, filterMaxResults);
		}
		return resultFilter;
	}

	private static Domain getDefaultDomain() {
		return DomainConfig.getConfig(0L).getDefaultDomain();
	}

	private ResultFilterer resultFilter;
	private long uid;
	private String name;

	private Domain domainSelection;
	private Vector constraints;
	/**
	 * Every accepted result, whatever its backend.
	 */
	private Vector unfilteredResults;
	/**
	 * The subset of unfilteredResults whose backend is in domainSelection; positions and counts
	 * refer to this list.
	 */
	private Vector results;

	/**
	 * true joins constraints with AND and false with OR, as rendered by toUser.
	 */
	private boolean connector;
	private boolean filterEnabled;
	private int filterMaxResults;
	private int filteringLevel;

	/**
	 * The next number handed out by addResultsInternal; it starts at 1 and stays above every
	 * number assigned so far.
	 */
	private int nextSequenceNumber;
	private Hashtable optionalProperties;
}
