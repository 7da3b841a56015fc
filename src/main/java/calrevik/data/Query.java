/*
 * Declares the contract for a query: an id that packs a client id and a query index, a name, a
 * domain selection, named constraints joined by a connector flag, results reachable by position or
 * by sequence number, and binary serialization.
 */
package calrevik.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

public interface Query {
	/**
	 * Both limits match the split in QueryImpl.generateId: the query index fills the low 38 bits
	 * and the client id sits above them.
	 */
	long QUERY_INDEX_MAX = (1L << 38) - 1;
	long CLIENT_ID_MAX = (1L << 23) - 1;
	public long getClientUid();
	public long getQueryIndex();
	public long getUid();
	public String getName();
	public int getFilteringLevel();
	public String getOptionalProperty(String propertyName);
	public void setOptionalProperty(String propertyName,
			String propertyValue);
	public String getDomainName();
	public Domain getDomainSelection();
	public Enumeration getDomain();
	public int getNbrConstraints();
	public Enumeration getConstraints();
	public Constraint getConstraint(String constraintName);
	public boolean getConnector();
	public int getNbrResults();
	public Enumeration getResults();
	public Result getResult(int position);
	public Result getResultAt(int position) throws DataException;
	public int getResultPosition(int resultSequenceNumber)
			throws DataException;
	public boolean isValid();
	public Enumeration filter(boolean isAddedToList)
			throws DataException;
	public String toUser();
	public void cleanUp();
	public void writeObject(DataOutput out) throws IOException;
}
