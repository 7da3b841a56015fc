package calrevik.server.user;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import calrevik.data.QueryImpl;

/**
 * Query and account storage for Oracle. Binary columns are written in
 * several steps:
 * <ol>
 * <li>SetAutocommit(false)</li>
 * <li>INSERT (or UPDATE) the row with empty_blob() in the blob columns</li>
 * <li>select [blob column] FROM [table] WHERE [conditions] FOR UPDATE</li>
 * <li>open a stream to the blob</li>
 * <li>write to stream</li>
 * <li>close stream</li>
 * <li>commit</li>
 * </ol>
 * To do this we have a prepared write statement with insert / update
 * and a select for update.
 */
public class OracleQueryStore extends SqlAccountStorage
{
	/**
	 *
	 * @param connector JdbcConnector
	 * @throws AccountException
	 */
	public OracleQueryStore(JdbcConnector connector)
		throws AccountException
	{
		super(connector);
	}

	/**
	 *
	 * @param connection Connection
	 * @param queryId long
	 * @param serializedQuery byte[]
	 * @param queryInfo byte[]
	 * @throws SQLException
	 */
	@Override
	protected void storeQuery(Connection connection, long queryId, byte[] serializedQuery, byte[] queryInfo) throws SQLException
	{
		// The lock keeps the autocommit switch and the commit or rollback of one call from
		// interleaving with another call here on the same connection.
		synchronized (connection)
		{
			boolean autoCommit = connection.getAutoCommit();
			PreparedStatement writeStmt;
			PreparedStatement selectStmt;
			try
			{
				// Autocommit is off so the row lock taken by FOR UPDATE and the blob writes stay
				// in one transaction until commit.
				connection.setAutoCommit(false);

				// this does an update if the previous one did fail
				// (if there is already a query id)
				selectStmt = databaseManager.prepareCached(connection,
					"SELECT SerializedQuery, QueryInfo FROM Queries WHERE QueryId = ?  AND AccountId = ? FOR UPDATE");
				writeStmt = databaseManager.prepareCached(connection,
					"INSERT INTO Queries (QueryId,AccountId,SerializedQuery,QueryInfo) VALUES (?,?, empty_blob(),empty_blob())");

				try
				{
					// The insert is tried first. On a duplicate key the row already exists, so an
					// UPDATE resets both blobs and the same locking select is reused.
					writeQueryBlobs(writeStmt, true, queryId, serializedQuery,
						selectStmt, queryInfo);
					connection.commit();
				} catch (SQLException e)
				{
					if (databaseManager.isDuplicateTupleError(e))
					{
						writeQueryBlobs(
							databaseManager.prepareCached(connection,
							"UPDATE Queries SET AccountId = ?, SerializedQuery = empty_blob(), QueryInfo = empty_blob() WHERE QueryId = ? "),
							false, queryId, serializedQuery, selectStmt,
							queryInfo);
						connection.commit();
					} else
						throw e;
				}

			} finally
			{
				// The rollback always runs: after a commit it has nothing to undo, and after a
				// failure it drops partial writes and releases the row lock. Autocommit is
				// restored only if it was on before.
				connection.rollback();
				if (autoCommit)
				{
					connection.setAutoCommit(true);
				}
			}
		}
	}

	/**
	 *
	 * @param writeStmt PreparedStatement
	 * @param insert boolean
	 * @param queryId long
	 * @param serializedQuery byte[]
	 * @param selectStmt PreparedStatement
	 * @param queryInfo byte[]
	 * @throws SQLException
	 */
	protected void writeQueryBlobs(PreparedStatement writeStmt, boolean insert, long queryId, byte[] serializedQuery,
		PreparedStatement selectStmt, byte[] queryInfo) throws SQLException
	{
		writeStmt.clearParameters();
		if (insert)
		{
			// Parameter order differs: the insert takes (QueryId, AccountId) and the update takes
			// AccountId first and QueryId in the WHERE clause.
			writeStmt.setLong(1, queryId);
			// The account id is always derived from the query id.
			writeStmt.setLong(2, QueryImpl.extractClientUid(queryId));
		} else
		{
			writeStmt.setLong(1, QueryImpl.extractClientUid(queryId));
			writeStmt.setLong(2, queryId);
		}

		writeStmt.execute();

		// With null content both blobs stay as empty_blob(), and queryInfo is then not written
		// either.
		if (serializedQuery != null)
		{
			// need to write the blob as well
			selectStmt.setLong(1, queryId);
			selectStmt.setLong(2, QueryImpl.extractClientUid(queryId));

			ResultSet results = selectStmt.executeQuery();
			//This lock is released by "commit" or "rollback".
			if (results.next())
			{
				// we have got a blob
				BLOB blob = (BLOB) ((OracleResultSet) results).getBLOB(1);
				BLOB queryInfoBlob = ((OracleResultSet) results).getBLOB(2);
				results.close();

				OutputStream sOut = blob.getBinaryOutputStream();
				OutputStream qiOut = queryInfoBlob.getBinaryOutputStream();
				try
				{
					sOut.write(serializedQuery);
					qiOut.write(queryInfo);
				} catch (IOException ex)
				{
					ex.printStackTrace();
					throw new SQLException(ex.toString());
				} finally
				{
					try
					{
						if (sOut != null)
							sOut.close();
						if (qiOut != null)
							qiOut.close();
					} catch (IOException ix)
					{
						ix.printStackTrace();
						throw new SQLException(ix.toString());
					}
				}
			} else
			{
				results.close();
			}
		}
	}

	/**
	 *
	 * @param results ResultSet
	 * @param param int
	 * @return byte[]
	 * @throws SQLException
	 */
	@Override
	protected byte[] readBytes(ResultSet results, int param)
		throws SQLException
	{
		byte[] buffer = null;
		BLOB blob = (BLOB) ((OracleResultSet) results).getBLOB(param);

		if (blob == null)
		{
			buffer = null;
		} else
		{
			// Blob positions start at 1. An empty blob is read back as null, so a column never
			// written after empty_blob() reads as null.
			buffer = (byte[]) blob.getBytes(1, (int) blob.length());
			if (buffer != null && buffer.length == 0)
				buffer = null;
		}
		return buffer;
	}

	/**
	 *
	 * @param connection Connection
	 * @param accId long
	 * @param columnName String
	 * @param data byte[]
	 * @throws SQLException
	 */
	@Override
	protected void updateColumn(Connection connection, long accId, String columnName, byte[] data)
		throws SQLException
	{
		synchronized (connection)
		{
			boolean autoCommit = connection.getAutoCommit();
			// columnName is put into the SQL text as is, so it must be a column name of Accounts.
			connection.setAutoCommit(false);
			String selectSql = "SELECT " + columnName + " FROM "
				+ "Accounts" + " WHERE " + "AccountId" + " = ?";

			PreparedStatement selectStmt = databaseManager.prepareCached(connection, selectSql);

			String updateSql = "UPDATE " + "Accounts" + " SET " + columnName
				+ " = empty_blob() WHERE " + "AccountId" + " = ? ";

			PreparedStatement updateStmt = databaseManager.prepareCached(
				connection,
				updateSql);

			try
			{
				writeAccountBlob(updateStmt, accId, data, selectStmt);
				connection.commit();
			} finally
			{
				connection.rollback();
				if (autoCommit)
					connection.setAutoCommit(true);
			}
		}
	}

	/**
	 *
	 * @param writeStmt PreparedStatement
	 * @param accId long
	 * @param data byte[]
	 * @param selectStmt PreparedStatement
	 * @throws SQLException
	 */
	protected void writeAccountBlob(PreparedStatement writeStmt, long accId,
		byte[] data, PreparedStatement selectStmt) throws SQLException
	{
		writeStmt.clearParameters();
		writeStmt.setLong(1, accId);
		selectStmt.clearParameters();
		writeStmt.execute();
		// With null data the column keeps the empty_blob() set by the update, which readBytes
		// returns as null.
		if (data != null)
		{ // need to write the blob as well
			selectStmt.setLong(1, accId);
			ResultSet results = selectStmt.executeQuery();
			if (results.next())
			{
				// we have got a blob
				BLOB blob = (BLOB) ((OracleResultSet) results).getBLOB(1);
				results.close();

				OutputStream sOut = blob.getBinaryOutputStream();
				try
				{
					sOut.write(data);
				} catch (IOException ex)
				{
					throw new SQLException(ex.toString());
				} finally
				{
					try
					{
						if (sOut != null)
							sOut.close();
					} catch (IOException ix)
					{
						throw new SQLException(ix.toString());
					}
				}
			} else
			{
				// no row found, nothing to write
				results.close();
			}
		}// else can accept null as well.
	}

	/**
	 *
	 * @param conn Connection
	 * @param tableName String
	 * @param indexColumn String
	 * @return boolean
	 * @throws SQLException
	 */
	@Override
	protected boolean hasIndexOnColumn(Connection conn, String tableName, String indexColumn)
		throws SQLException
	{
		// The names are upper-cased because Oracle stores unquoted identifiers in upper case.
		return super.hasIndexOnColumn(conn, tableName.toUpperCase(), indexColumn.toUpperCase());
	}
}
