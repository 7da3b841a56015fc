/*
 * Adds a binary QueryInfo column to the Queries table when database metadata does not report one,
 * then rewrites every stored query so its row holds the serialized control plus a separately
 * serialized info record, and finally re-reads everything to verify the result. The connector and
 * store come either from the two-argument constructor or from properties handed to
 * ProviderFactory. Progress and per-query failures go out as property change events whose name is
 * the step and whose new value is its payload. Nothing is sent until a listener has been added.
 */
package calrevik.server.user;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import calrevik.client.QueryControl;
import calrevik.client.QueryControlImpl;
import calrevik.data.DataException;
import calrevik.data.QueryInfo;
import calrevik.data.QueryInfoImpl;

/**
 * Upgrades a query database to the format with a separate QueryInfo column.
 */
public class DatabaseUpgrader
{
	private JdbcConnector database;
	private SqlAccountStorage queryStore;
	/**
	 * Created lazily by addChangeListener or removeChangeListener; while it is null, fireChange
	 * does nothing.
	 */
	private PropertyChangeSupport changeSupport;

	public DatabaseUpgrader(JdbcConnector database, SqlAccountStorage queryStore)
	{
		this.queryStore = queryStore;
		this.database = database;
	}
	/**
	 * Builds the connection pool first, then a store bound to that pool, both from the same
	 * properties.
	 */
	public DatabaseUpgrader(Properties config) throws AccountException
	{
		loadConfig(config);
	}
	public DatabaseUpgrader(File config) throws IOException, AccountException
	{
		Properties props = new Properties();
		props.load(new FileInputStream(config));
		loadConfig(props);
	}
	private void loadConfig(Properties config) throws AccountException
	{
		this.database = ProviderFactory.createConnectionPool(config);
		this.queryStore = ProviderFactory.createStore(this.database,
			config);
	}

  public void addChangeListener(PropertyChangeListener listener)
  {
    if (changeSupport == null)
      changeSupport = new PropertyChangeSupport(this);
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removeChangeListener(PropertyChangeListener listener)
  {
    // Removing before any add still creates the support object, which then simply holds no
    // listeners.
    if (changeSupport == null)
      changeSupport = new PropertyChangeSupport(this);
    changeSupport.removePropertyChangeListener(listener);
  }

  private void fireChange(String property, Object value)
  {
    if (changeSupport != null)
    {
      // The old value is always null, so even events with a null payload such as endUpgrade are
      // delivered, because PropertyChangeSupport only suppresses equal non-null old and new
      // values.
      changeSupport.firePropertyChange(property, null, value);
    }
  }

  /**
   * Checks if the query info column is found in the database. If the
   * column exist, consider that the database does not need upgrade.
   * @return boolean
   * @throws AccountException
   */
  public boolean hasQueryInfoColumn() throws AccountException
  {
    // Kept as separate variables so the finally block can close whichever lookups were actually
    // opened.
    ResultSet oracle = null;
    ResultSet other = null;
    try
    {
      DatabaseMetaData metaData = database.getConnection().getMetaData();

      // The first lookup uses upper-cased names, matching databases that store unquoted
      // identifiers in upper case. The second uses the mixed-case names as written. A row from
      // either means the column exists.
      oracle = metaData.getColumns(null, null, "Queries".toUpperCase(),
                                   "QueryInfo".toUpperCase());
      if (oracle.next())
        return true;
      other = metaData.getColumns(null, null, "Queries",
                                  "QueryInfo");
      if (other.next())
        return true;

      return false;
    } catch (SQLException ex)
    {
      // A metadata failure is reported as no column, so upgrade would go on to try the ALTER.
      ex.printStackTrace();
      return false;
    } finally
    {
      if (oracle != null)
        try
        {
          oracle.close();
        } catch (SQLException ex1)
      {}
      if (other != null)
        try
        {
          other.close();
        } catch (SQLException ex1)
      {}
    }
  }

  /**
   * Upgrades the database, adding the QueryInfo column and converting
   * every existing query into separate query content and query info
   * fields.
   */
  public void upgrade(boolean force) throws AccountException
  {
    // Example: with the column present and force false the call is refused; with force true the
    // ALTER is skipped but queries are still rewritten and checked.
    boolean hasQueryInfo = hasQueryInfoColumn();
    if (!force && hasQueryInfo)
    {
      throw new AccountException("Nothing to be done to upgrade the database, the database format is up to date.");
    }
    try
    {
      if (!hasQueryInfo)
      {
				addQueryInfoColumn();
      }
      upgradeQueries();
      checkConsistency();
    } catch (DataException ex)
    {
      ex.printStackTrace();
      throw new AccountException("Problem migrating the old queries", ex);
    } catch (Exception ex)
    {
      ex.printStackTrace();
      throw new AccountException(ex.toString(), ex);
    }
  }


  private void addQueryInfoColumn() throws SQLException, AccountException
  {
    Statement stmt = database.getConnection().createStatement();
    // Begin and end events bracket the ALTER. The column type is the connector's binary type
    // label, so the same statement fits databases that name that type differently.
    fireChange("beginAlterStructure", null);
    stmt.executeUpdate("ALTER TABLE Queries ADD QueryInfo " +
                       database.getBinaryTypeLabel());
    stmt.close();
    fireChange("endAlterStructure", null);
  }
  private void upgradeQueries() throws IOException, AccountException,
      DataException
  {
    long[] accounts = queryStore.listAccountIds(true);
    // Accounts are listed up front so the begin event can carry their count.
    fireChange("beginUpgrade", new Integer(accounts.length));
    for (int i = 0; i < accounts.length; i++)
    {
      long dbAccountId = accounts[i];
      fireChange("beginUpgradeAccount", new Long(dbAccountId));
      long[] dbQueryIds = queryStore.listQueryIds((long) dbAccountId);
      fireChange("upgradeQueriesNumber", new Integer(dbQueryIds.length));
      for (int j = 0; j < dbQueryIds.length; j++)
      {
        long queryId = dbQueryIds[j];
        fireChange("beginUpgradeQuery", new Long(queryId));
        try
        {
					byte[] queryData = queryStore.loadQueryBytes(queryId);
          System.out.flush();
          // Each query is decoded from its stored bytes, an info object is built from the decoded
          // control, and both are re-serialized and saved together. The cast holds because
          // deserializeControl always returns a QueryControlImpl.
          QueryControl query = DatabaseUpgrader.deserializeControl(queryData);
          QueryInfoImpl info = new QueryInfoImpl(query);
          queryStore.saveQueryData(queryId, serializeControl((QueryControlImpl)query),
                                   serializeInfo(info));

        } catch (DataException ex)
        {
          // A decode, I/O or out-of-memory failure on one query is only reported. The loop moves
          // on, and the end event below is still sent; other exceptions propagate and stop the
          // upgrade.
          fireChange("errorUpgradeQuery", ex);
        } catch (IOException ex)
        {
          fireChange("errorUpgradeQuery", ex);
        } catch (OutOfMemoryError ex)
        {
          fireChange("errorUpgradeQuery", ex);
        }
        fireChange("endUpgradeQuery", new Long(queryId));
      }
      fireChange("endUpgradeAccount", new Long(dbAccountId));
    }
    fireChange("endUpgrade", null);
  }

  private void checkConsistency() throws SQLException, AccountException, DataException, IOException
  {
    fireChange("beginCheckConsistency", null);
    long[] accounts = queryStore.listAccountIds(true);
    for (int i = 0; i < accounts.length; i++)
    {
      long dbAccountId = accounts[i];
      fireChange("beginAccountCheckConsistency", new Long(dbAccountId));
      long[] dbQueryIds = queryStore.listQueryIds(dbAccountId);
      HashMap dbQueriesInfo = queryStore.listQueryInfos(dbAccountId);
      // Example: five query ids but four info entries throws "is 4 should be 5" and ends the whole
      // check, which upgrade then wraps.
      if (dbQueriesInfo.size() != dbQueryIds.length)
        throw new SQLException("Wrong number of query associated to account=" +
                               dbAccountId + " is " + dbQueriesInfo.size() +
                               " should be " + dbQueryIds.length);
      for (int j = 0; j < dbQueryIds.length; j++)
      {
        long queryId = dbQueryIds[j];
        fireChange("beginQueryCheckConsistency", new Long(queryId));
        try
        {
					byte[] data = queryStore.loadQueryBytes(queryId);
          QueryControl query = DatabaseUpgrader.deserializeControl(data);
          // The info map is keyed by Long query id; a missing entry is reported as an event rather
          // than thrown.
          byte[] rawinfo = (byte[]) dbQueriesInfo.get(new Long(queryId));
          if (rawinfo == null)
          {
            fireChange("errorCheckQuery",
                       new SQLException("Can't find query id "+queryId+" for account="+dbAccountId));
          }
          else
          {
            QueryInfo info = DatabaseUpgrader.deserializeInfo(rawinfo);
            String name = info.getName();
            // A null stored name, or one differing from the control's name, throws and aborts the
            // check. Decode failures, by contrast, are only reported.
            if ( (name != null && !name.equals(query.getName()))
                || name == null)
            {
              throw new SQLException("Incorrect name for query id "+queryId+
                                     " for account="+dbAccountId+
                                     ". Expected "+query.getName()+" but was "+name);
            }
          }


        } catch (DataException ex)
        {
          fireChange("errorCheckQuery", ex);
        }
        catch (IOException ex)
        {
          fireChange("errorCheckQuery", ex);
        }
        catch (OutOfMemoryError ex)
        {
          fireChange("errorCheckQuery", ex);
        }
        fireChange("endQueryCheckConsistency", new Long(queryId));
      }
      fireChange("endAccountCheckConsistency", new Long(dbAccountId));
    }
    fireChange("endCheckConsistency", null);
  }

  /**
   * @todo Try to be a bit more abstract maybe we could ask the data
   * package to handle that for us.
   */
  public static byte[] serializeControl(QueryControlImpl query) throws IOException
  {
    // 50000 is only the starting capacity; the array grows as needed. Flushing before copying
    // ensures every written byte is in the array.
    ByteArrayOutputStream out = new ByteArrayOutputStream(50000);
    DataOutputStream dout = new DataOutputStream(out);
    query.writeObject(dout);
    dout.flush();
    return out.toByteArray();
  }

  /**
   * @todo Try to be a bit more abstract maybe we could ask the
   * data package to handle that for us.
   */
  public static QueryControl deserializeControl(byte[] data) throws
      DataException
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    DataInputStream din = new DataInputStream(bin);
    // Inverse of serializeControl: the stream constructor reads back what writeObject wrote.
    return new QueryControlImpl(din);
  }

	public static byte[] serializeInfo(QueryInfoImpl query) throws IOException
	{
		// Same scheme as serializeControl, using the info object's writeData; deserializeInfo is
		// its inverse.
		ByteArrayOutputStream out = new ByteArrayOutputStream(50000);
		DataOutputStream dout = new DataOutputStream(out);
		query.writeData(dout);
		dout.flush();
		return out.toByteArray();
	}

	public static QueryInfo deserializeInfo(byte[] data) throws IOException, DataException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		return new QueryInfoImpl(din);
	}

  /**
   * Return the connector and store set at construction, for callers that reuse them after
   * upgrading.
   */
  public JdbcConnector getDatabase()
  {
    return database;
  }

  public SqlAccountStorage getQueryStore()
  {
    return queryStore;
  }
}
