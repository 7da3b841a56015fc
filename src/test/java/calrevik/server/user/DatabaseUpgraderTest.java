/*
 * Builds, in a fresh folder, an account database in the layout before the QueryInfo column,
 * holding account 7 and one serialized query of it, then checks the whole upgrade path. The
 * server's UserManager refuses the database, DatabaseUpgrader adds the column and the query's
 * information, the name can be read back from that information, and the server then opens the
 * database.
 */
package calrevik.server.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calrevik.client.QueryControlImpl;
import calrevik.data.QueryImpl;
import calrevik.server.security.TestLicence;

/**
 * An account database of the version before the QueryInfo column is refused by the server
 * until DatabaseUpgrader has added the column and written the information of each query.
 */
public class DatabaseUpgraderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void forget() throws Exception {
		// Removes the shipped user.conf settings that useShippedSettings put into the system
		// properties, so later tests do not inherit them.
		UserManagerTest.forgetUserConf();
	}

	@Test
	public void upgradesAnOldVersionDatabase() throws Exception {
		// A licence is loaded before any UserManager is made.
		TestLicence.installDefault();
		UserManagerTest.useShippedSettings(tmp.getRoot());
		DatabaseUpgrader upgrader = new DatabaseUpgrader(System.getProperties());
		Connection db = upgrader.getDatabase().getConnection();
		Statement st = db.createStatement();
		// Both tables are created by hand in the old layout; Queries has no QueryInfo column.
		st.execute("CREATE TABLE Accounts (AccountId BIGINT UNIQUE PRIMARY KEY, Shared CHAR(1), SerializedLock VARBINARY, "
			+ "SerializedSettings VARBINARY, ProviderId BIGINT, AuthProviderKey VARCHAR(1024))");
		st.execute("CREATE TABLE Queries (QueryId BIGINT UNIQUE PRIMARY KEY, AccountId BIGINT, Scheduled CHAR(1), "
			+ "ScheduledDate BIGINT, SerializedQuery VARBINARY)");
		st.execute("INSERT INTO Accounts (AccountId, Shared, ProviderId, AuthProviderKey) VALUES (7, 'F', 1, 'jdbc=7')");
		// The query id is made from account 7 and index 1, so the stored query belongs to the
		// account inserted above.
		QueryControlImpl query = new QueryControlImpl(null, QueryImpl.generateId(7, 1), null);
		query.setName("java news");
		PreparedStatement insert = db.prepareStatement("INSERT INTO Queries (QueryId, AccountId, SerializedQuery) VALUES (?, 7, ?)");
		insert.setLong(1, query.getQuery().getUid());
		insert.setBytes(2, UserContextStorage.serializeQuery(query));
		insert.execute();
		st.close();

		// The precondition: before the upgrade the column is missing.
		assertFalse(upgrader.hasQueryInfoColumn());
		try {
			// Made with true, the manager is expected to throw AccountException on the old layout;
			// fail's AssertionError is not caught.
			new UserManager(true);
			fail("the server opened an old database");
		} catch (AccountException expected) {
		}
		upgrader.upgrade(false);
		assertTrue(upgrader.hasQueryInfoColumn());
		HashMap infos = upgrader.getQueryStore().listQueryInfos(7);
		// The map is keyed by the query uid as a Long.
		byte[] info = (byte[]) infos.get(new Long(query.getQuery().getUid()));
		assertEquals("java news", DatabaseUpgrader.deserializeInfo(info).getName());
		// The upgrader's connection is closed before the server opens the same database.
		upgrader.getDatabase().closeConnection();
		new UserManager(true).shutdown();
	}
}
